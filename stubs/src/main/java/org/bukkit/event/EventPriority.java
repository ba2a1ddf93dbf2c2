/* Stand-in for Bukkit's org.bukkit.event.EventPriority: handlers run from LOWEST to MONITOR. */
package org.bukkit.event;

/** Order in which handlers of one event are called (declaration order = call order). */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
