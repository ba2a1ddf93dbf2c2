/* Stand-in for Bukkit's org.bukkit.event.player.PlayerJoinEvent: fired by the stand-in server on `join` once the player is online. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player has joined the server. */
public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
