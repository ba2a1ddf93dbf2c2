/* Stand-in for Bukkit's org.bukkit.event.Cancellable. */
package org.bukkit.event;

/** An event whose outcome a listener can cancel. */
public interface Cancellable {

    /** Whether the event has been cancelled. */
    boolean isCancelled();

    /** Cancels (or un-cancels) the event. */
    void setCancelled(boolean cancel);
}
