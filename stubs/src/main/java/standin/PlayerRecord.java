/* Stand-in helper (no Paper counterpart; the OfflinePlayer the stand-in server keeps per known player):
   UUID, last name and play times, saved in players.json of the server folder. */
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/** What the server remembers about a player; op and whitelist state are asked from the server. */
public final class PlayerRecord implements OfflinePlayer {

    private final Server server;
    private final UUID uuid;
    private volatile String name;
    private volatile long firstPlayed;
    private volatile long lastPlayed;

    public PlayerRecord(Server server, UUID uuid, String name, long firstPlayed, long lastPlayed) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.firstPlayed = firstPlayed;
        this.lastPlayed = lastPlayed;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uuid);
    }

    @Override
    public boolean isOp() {
        return server.isOp(uuid);
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(this, value);
    }

    @Override
    public boolean isWhitelisted() {
        return server.isWhitelisted(uuid);
    }

    @Override
    public void setWhitelisted(boolean value) {
        server.setWhitelisted(this, value);
    }

    /** Whether the player has joined before. */
    public boolean hasPlayedBefore() {
        return firstPlayed > 0;
    }

    /** Epoch millis of the first join, 0 when never. */
    public long getFirstPlayed() {
        return firstPlayed;
    }

    /** Epoch millis of the last join or quit, 0 when never. */
    public long getLastPlayed() {
        return lastPlayed;
    }

    // ── Stand-in ──────────────────────────────────────────────────────────────

    /** Changes the remembered name. */
    public void setName(String name) {
        this.name = name;
    }

    /** Records a join or quit at {@code time}: the name, the first join once, the last time always. */
    void played(String playerName, long time) {
        name = playerName;
        if (firstPlayed == 0) {
            firstPlayed = time;
        }
        lastPlayed = time;
    }
}
