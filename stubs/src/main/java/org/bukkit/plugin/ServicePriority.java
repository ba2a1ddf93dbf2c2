/* Stand-in for Bukkit's org.bukkit.plugin.ServicePriority: the highest registered provider of a service wins. */
package org.bukkit.plugin;

/** Priority of a service provider. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
