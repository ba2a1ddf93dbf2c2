/* Stand-in for Bukkit's org.bukkit.Bukkit: static access to the current stand-in server (set by standin.StandInServer). */
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server, reachable from anywhere. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    /** The running server. */
    public static Server getServer() {
        return server;
    }

    /** Makes {@code server} the one {@link #getServer()} returns (done by the stand-in server on start). */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    /** The server software's name. */
    public static String getName() {
        return server.getName();
    }

    /** The server's version string. */
    public static String getVersion() {
        return server.getVersion();
    }

    /** Whether the server checks players with Mojang (never: offline-mode rules). */
    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    /** Whether the calling thread is the main (tick) thread. */
    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    /** The plugin manager. */
    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    /** The scheduler. */
    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /** The services manager. */
    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    /** The online players. */
    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /** The online player with this UUID, or null. */
    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    /** The online player with this name, else the closest name it starts, or null. */
    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    /** The online player with exactly this name (any case), or null. */
    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    /** The player with this UUID (without a name when the server never saw one). */
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    /** The known player with this name, else one with the name's offline-mode UUID. */
    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    /** The known player with this name, or null. */
    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server.getOfflinePlayerIfCached(name);
    }

    /** The whitelisted players. */
    public static Set<OfflinePlayer> getWhitelistedPlayers() {
        return server.getWhitelistedPlayers();
    }

    /** A new empty inventory. */
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }

    /** A new player profile. */
    public static PlayerProfile createProfile(UUID uuid, String name) {
        return server.createProfile(uuid, name);
    }

    /** A new player profile with only a name. */
    public static PlayerProfile createProfile(String name) {
        return server.createProfile(name);
    }
}
