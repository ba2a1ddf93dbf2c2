/* Stand-in for Bukkit's org.bukkit.entity.Player: an online player of the stand-in server (one object per session).
   Messages print as "[<name>] text"; permissions follow the overlay / op / plugin.yml default rule. */
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

import standin.PlayerRecord;
import standin.StandInServer;
import standin.items.Inventories;
import standin.items.Profiles;
import standin.items.SimpleInventory;

/** A player who is online. */
public class Player implements OfflinePlayer, CommandSender, HumanEntity {

    private final Server server;
    private final PlayerRecord record;
    private final boolean playedBefore;
    /** What the player sees when no other inventory is open (their crafting grid). */
    private final InventoryView craftingView;
    private volatile Location location;
    private volatile int totalExperience;
    private volatile InventoryView openView;

    /**
     * A player joining as {@code record}.
     *
     * @param playedBefore whether the player had joined before this session
     */
    public Player(Server server, PlayerRecord record, boolean playedBefore, Location location) {
        this.server = server;
        this.record = record;
        this.playedBefore = playedBefore;
        this.location = location;
        this.craftingView = new InventoryView(new SimpleInventory(null, 5, Component.text("Crafting")));
    }

    // ── Identity ──────────────────────────────────────────────────────────────

    @Override
    public String getName() {
        return record.getName();
    }

    @Override
    public UUID getUniqueId() {
        return record.getUniqueId();
    }

    /** The player's profile (offline-mode rules). */
    public PlayerProfile getPlayerProfile() {
        return Profiles.create(getUniqueId(), getName());
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    /** Whether the player had joined before this session. */
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    // ── Op, whitelist, permissions ────────────────────────────────────────────

    @Override
    public boolean isOp() {
        return record.isOp();
    }

    @Override
    public void setOp(boolean value) {
        record.setOp(value);
    }

    @Override
    public boolean isWhitelisted() {
        return record.isWhitelisted();
    }

    @Override
    public void setWhitelisted(boolean value) {
        record.setWhitelisted(value);
    }

    /**
     * The permission overlay's answer when it has one (LuckPerms), else true for an op, else the
     * node's plugin.yml default ({@code true} and {@code not op} grant; {@code op}, {@code false} and
     * undeclared nodes do not).
     */
    @Override
    public boolean hasPermission(String name) {
        Boolean overlay = StandInServer.askPermissionOverlay(getUniqueId(), name);
        if (overlay != null) {
            return overlay;
        }
        if (isOp()) {
            return true;
        }
        String def = server.getPluginManager().permissionDefault(name);
        return "true".equalsIgnoreCase(def) || "not op".equalsIgnoreCase(def);
    }

    // ── Messages ──────────────────────────────────────────────────────────────

    @Override
    public void sendMessage(String message) {
        StandInServer.plainLines(message).forEach(line -> server.print("[" + getName() + "] " + line));
    }

    @Override
    public void sendMessage(Component message) {
        StandInServer.plainLines(message).forEach(line -> server.print("[" + getName() + "] " + line));
    }

    // ── Position ──────────────────────────────────────────────────────────────

    /** The world the player is in. */
    public World getWorld() {
        return location.getWorld();
    }

    /** Where the player is. */
    public Location getLocation() {
        return location;
    }

    /** Moves the player. */
    public boolean teleport(Location to) {
        location = to;
        return true;
    }

    // ── Experience ────────────────────────────────────────────────────────────

    /** Adds experience points (printed as {@code <name> gained <n> XP (total <t>)}). */
    public void giveExp(int amount) {
        int total;
        synchronized (this) {
            totalExperience += amount;
            total = totalExperience;
        }
        server.print(getName() + " gained " + amount + " XP (total " + total + ")");
    }

    // ── Inventories ───────────────────────────────────────────────────────────

    /** Opens {@code inventory} and prints its title, size and items. */
    public InventoryView openInventory(Inventory inventory) {
        Component title = inventory instanceof SimpleInventory simple ? simple.title() : Component.empty();
        openView = new InventoryView(inventory);
        server.print("[" + getName() + "] opened \"" + String.join(" ", StandInServer.plainLines(title))
                + "\" (" + inventory.getSize() + " slots)");
        Inventories.describe(inventory).forEach(server::print);
        return openView;
    }

    /** The open view; the player's crafting view when nothing else is open. */
    public InventoryView getOpenInventory() {
        InventoryView view = openView;
        return view != null ? view : craftingView;
    }

    // ── Stand-in (not Paper API) ──────────────────────────────────────────────

    /** The inventory view opened with {@link #openInventory}, or null. */
    public InventoryView openedView() {
        return openView;
    }

    /** The server's record of this player. */
    public PlayerRecord record() {
        return record;
    }
}
