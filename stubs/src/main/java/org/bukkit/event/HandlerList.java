/* Stand-in for Bukkit's org.bukkit.event.HandlerList: the registrations live in the server's PluginManager. */
package org.bukkit.event;

import org.bukkit.Bukkit;

/** Removes event registrations. */
public class HandlerList {

    /** Unregisters every handler method of {@code listener}. */
    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterEvents(listener);
    }
}
