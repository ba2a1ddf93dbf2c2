/* Stand-in for Bukkit's org.bukkit.plugin.ServicePriority: only the priority used (LuckPerms registers at Normal). */
package org.bukkit.plugin;

/** Priority of a service provider. */
public enum ServicePriority {
    /**
     * Bukkit defines four more.
     */
    Normal
}
