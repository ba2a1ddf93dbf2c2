/* Stand-in for Bukkit's org.bukkit.OfflinePlayer: a player known to the server, online or not
   (implemented by standin.PlayerRecord and by Player). */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player the server knows by UUID (and usually by name). */
public interface OfflinePlayer {

    /** The player's UUID. */
    UUID getUniqueId();

    /** The last known name, or null when the server never saw one. */
    String getName();

    /** Whether the player is online now. */
    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();

    /** Whether the player is a server operator. */
    boolean isOp();

    /** Makes the player a server operator or takes it away (saved to ops.json). */
    void setOp(boolean value);

    /** Whether the player is on the whitelist. */
    boolean isWhitelisted();

    /** Adds the player to the whitelist or removes them (saved to whitelist.json). */
    void setWhitelisted(boolean value);
}
