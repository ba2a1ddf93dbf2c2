/* Stand-in for Paper's org.bukkit.Material: only the item types the plugin's GUI uses. */
package org.bukkit;

/**
 * Item types (stand-in: only the constants the plugin uses).
 */
public enum Material {
    ARROW,
    BARRIER,
    GRAY_DYE,
    GRAY_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE,
    LIME_DYE,
    LIME_STAINED_GLASS_PANE,
    PAPER,
    PLAYER_HEAD
}
