/* Stand-in for Bukkit's org.bukkit.event.EventPriority: only the priorities used (NORMAL, the default, then HIGH, then MONITOR). */
package org.bukkit.event;

/** Order in which handlers of one event are called (declaration order = call order). */
public enum EventPriority {
    NORMAL, HIGH, MONITOR
}
