/* Stand-in for Bukkit's org.bukkit.event.player.PlayerEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about one online player. */
public abstract class PlayerEvent extends Event {

    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    /** The player the event is about. */
    public final Player getPlayer() {
        return player;
    }
}
