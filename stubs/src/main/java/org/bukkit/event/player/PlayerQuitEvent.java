/* Stand-in for Bukkit's org.bukkit.event.player.PlayerQuitEvent: fired by the stand-in server on `quit` while the player is still online. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player is leaving the server. */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
