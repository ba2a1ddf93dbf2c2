/* Stand-in for Bukkit's org.bukkit.event.Event: the common type of everything passed to callEvent. */
package org.bukkit.event;

/** Base of all events. */
public abstract class Event {
}
