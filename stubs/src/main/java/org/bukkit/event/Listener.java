/* Stand-in for Bukkit's org.bukkit.event.Listener: a marker the plugin's listeners implement. */
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
