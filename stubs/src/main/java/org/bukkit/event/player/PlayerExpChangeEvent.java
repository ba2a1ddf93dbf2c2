/* Stand-in for Bukkit's org.bukkit.event.player.PlayerExpChangeEvent: fired by the stand-in server's `xp` line before the XP is given. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player picks up experience; listeners may change the amount that is given. */
public class PlayerExpChangeEvent extends PlayerEvent {

    private int amount;

    public PlayerExpChangeEvent(Player player, int amount) {
        super(player);
        this.amount = amount;
    }

    /** The amount of experience that will be given. */
    public int getAmount() {
        return amount;
    }

    /** Changes the amount of experience that will be given. */
    public void setAmount(int amount) {
        this.amount = amount;
    }
}
