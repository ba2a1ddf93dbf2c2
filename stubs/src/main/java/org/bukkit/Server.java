/* Stand-in for Bukkit's org.bukkit.Server: the state of the stand-in server (players, ops, whitelist, worlds,
   commands, plugin manager, scheduler, services) as the plugin reads it. Created and driven by standin.StandInServer;
   ops, whitelist and known players persist as ops.json, whitelist.json, players.json and server.properties. */
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.PlayerRecord;
import standin.items.Profiles;
import standin.items.SimpleInventory;

/** The running server. */
public class Server {

    /** The Minecraft version the stand-in reports. */
    private static final String MINECRAFT_VERSION = "1.21.4";

    private final File folder;
    private final Consumer<String> printer;
    private final Thread mainThread;
    private final Logger logger;
    private final BukkitScheduler scheduler;
    private final PluginManager pluginManager;
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, PlayerRecord> known = new LinkedHashMap<>();
    private final Set<UUID> ops = new LinkedHashSet<>();
    private final Set<UUID> whitelist = new LinkedHashSet<>();
    private boolean whitelistOn;

    /**
     * A server on {@code folder} whose main thread is {@code mainThread}; reads the saved players, ops and
     * whitelist and creates the world {@code world}.
     */
    public Server(File folder, Consumer<String> printer, Thread mainThread, Logger logger, BukkitScheduler scheduler) {
        this.folder = folder;
        this.printer = printer;
        this.mainThread = mainThread;
        this.logger = logger;
        this.scheduler = scheduler;
        this.pluginManager = new PluginManager(this);
        this.console = new ConsoleCommandSender(printer);
        world("world");
        load();
    }

    // ── About ─────────────────────────────────────────────────────────────────

    /** The server software's name. */
    public String getName() {
        return "Paper";
    }

    /** The version string, {@code <mc>-standin (MC: <mc>)}. */
    public String getVersion() {
        return MINECRAFT_VERSION + "-standin (MC: " + MINECRAFT_VERSION + ")";
    }

    /** The Minecraft version. */
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    /** Always false: the stand-in runs by offline-mode rules. */
    public boolean getOnlineMode() {
        return false;
    }

    /** The server's own logger (lines print as {@code [LEVEL] message}). */
    public Logger getLogger() {
        return logger;
    }

    /** Whether the calling thread is the main (tick) thread. */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    // ── Managers ──────────────────────────────────────────────────────────────

    /** The plugin manager. */
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** The scheduler. */
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** The services manager. */
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    /** The console. */
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    // ── Commands ──────────────────────────────────────────────────────────────

    /** The plugin command with this name or alias, or null. */
    public synchronized PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /**
     * Runs a command line (without the slash) as {@code sender}. An unknown command is answered
     * with a message and returns false; an exception in the command is logged and reported.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, parts[0], args);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine
                    + "' in plugin " + command.getPlugin().getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    // ── Players ───────────────────────────────────────────────────────────────

    /** The online players in join order (a copy). */
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    /** The online player with this UUID, or null. */
    public synchronized Player getPlayer(UUID id) {
        return online.get(id);
    }

    /** The online player with exactly this name (any case), or null. */
    public synchronized Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The online player with this name, else the one whose name starts with it most closely, or null. */
    public synchronized Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase();
        Player found = null;
        for (Player p : online.values()) {
            if (p.getName().toLowerCase().startsWith(prefix)
                    && (found == null || p.getName().length() < found.getName().length())) {
                found = p;
            }
        }
        return found;
    }

    /** The known player with this UUID, else a new one without a name. */
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        PlayerRecord record = known.get(id);
        return record != null ? record : new PlayerRecord(this, id, null, 0, 0);
    }

    /** The known player with this name (any case), else one with the name's offline-mode UUID (remembered). */
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer known = getOfflinePlayerIfCached(name);
        return known != null ? known : rememberPlayer(offlineUuid(name), name);
    }

    /** The known player with this name (any case), or null. */
    public synchronized OfflinePlayer getOfflinePlayerIfCached(String name) {
        for (PlayerRecord record : known.values()) {
            if (name.equalsIgnoreCase(record.getName())) {
                return record;
            }
        }
        return null;
    }

    /** The whitelisted players (a copy). */
    public synchronized Set<OfflinePlayer> getWhitelistedPlayers() {
        Set<OfflinePlayer> players = new LinkedHashSet<>();
        whitelist.forEach(id -> players.add(getOfflinePlayer(id)));
        return players;
    }

    /** Whether the whitelist is on. */
    public synchronized boolean hasWhitelist() {
        return whitelistOn;
    }

    /** Turns the whitelist on or off (saved to server.properties). */
    public synchronized void setWhitelist(boolean value) {
        whitelistOn = value;
        save();
    }

    // ── Inventories, profiles ─────────────────────────────────────────────────

    /** A new empty inventory owned by {@code owner}. */
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new SimpleInventory(owner, size, title);
    }

    /** A new profile (resolved by offline-mode rules when completed). */
    public PlayerProfile createProfile(UUID uuid, String name) {
        return Profiles.create(uuid, name);
    }

    /** A new profile with only a name (resolved by offline-mode rules when completed). */
    public PlayerProfile createProfile(String name) {
        return Profiles.create(null, name);
    }

    // ── Stand-in (not Paper API) ──────────────────────────────────────────────

    /** Prints a line to the server output. */
    public void print(String line) {
        printer.accept(line);
    }

    /** The world with this name, created when it does not exist yet. */
    public synchronized World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** Registers a command under its name and aliases (names already taken stay with their first owner). */
    public synchronized void registerCommand(PluginCommand command) {
        commands.putIfAbsent(command.getName().toLowerCase(), command);
        command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
    }

    /**
     * The remembered player with this UUID (the server's user cache), created when new; a non-null
     * {@code name} replaces the remembered one. Also what a completed profile lookup should record.
     */
    public synchronized PlayerRecord rememberPlayer(UUID id, String name) {
        PlayerRecord record = known.get(id);
        if (record == null) {
            record = new PlayerRecord(this, id, name, 0, 0);
            known.put(id, record);
            save();
        } else if (name != null && !name.equals(record.getName())) {
            record.setName(name);
            save();
        }
        return record;
    }

    /** Marks {@code player} online. */
    public synchronized void addOnline(Player player) {
        online.put(player.getUniqueId(), player);
    }

    /** Marks {@code player} offline. */
    public synchronized void removeOnline(Player player) {
        online.remove(player.getUniqueId(), player);
    }

    /** Whether the player with this UUID is an operator. */
    public synchronized boolean isOp(UUID id) {
        return ops.contains(id);
    }

    /** Makes the player an operator or not (remembering the player). */
    public synchronized void setOp(PlayerRecord player, boolean value) {
        setListed(ops, player, value);
    }

    /** Whether the player with this UUID is whitelisted. */
    public synchronized boolean isWhitelisted(UUID id) {
        return whitelist.contains(id);
    }

    /** Adds the player to the whitelist or removes them (remembering the player). */
    public synchronized void setWhitelisted(PlayerRecord player, boolean value) {
        setListed(whitelist, player, value);
    }

    private void setListed(Set<UUID> list, PlayerRecord player, boolean value) {
        known.putIfAbsent(player.getUniqueId(), player);
        if (value ? list.add(player.getUniqueId()) : list.remove(player.getUniqueId())) {
            save();
        }
    }

    /** The offline-mode UUID of a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ── Files ─────────────────────────────────────────────────────────────────

    /** Writes players.json, ops.json, whitelist.json and server.properties. */
    public synchronized void save() {
        JsonArray players = new JsonArray();
        for (PlayerRecord record : known.values()) {
            JsonObject o = entry(record.getUniqueId());
            o.addProperty("firstPlayed", record.getFirstPlayed());
            o.addProperty("lastPlayed", record.getLastPlayed());
            players.add(o);
        }
        JsonArray opList = new JsonArray();
        ops.forEach(id -> opList.add(entry(id)));
        JsonArray whitelisted = new JsonArray();
        whitelist.forEach(id -> whitelisted.add(entry(id)));
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            Files.createDirectories(folder.toPath());
            Files.writeString(new File(folder, "players.json").toPath(), gson.toJson(players));
            Files.writeString(new File(folder, "ops.json").toPath(), gson.toJson(opList));
            Files.writeString(new File(folder, "whitelist.json").toPath(), gson.toJson(whitelisted));
            Files.writeString(new File(folder, "server.properties").toPath(), "white-list=" + whitelistOn + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JsonObject entry(UUID id) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", id.toString());
        PlayerRecord record = known.get(id);
        if (record != null && record.getName() != null) {
            o.addProperty("name", record.getName());
        }
        return o;
    }

    private void load() {
        try {
            for (JsonElement e : readArray("players.json")) {
                JsonObject o = e.getAsJsonObject();
                UUID id = UUID.fromString(o.get("uuid").getAsString());
                known.put(id, new PlayerRecord(this, id, o.has("name") ? o.get("name").getAsString() : null,
                        o.get("firstPlayed").getAsLong(), o.get("lastPlayed").getAsLong()));
            }
            for (JsonElement e : readArray("ops.json")) {
                ops.add(UUID.fromString(e.getAsJsonObject().get("uuid").getAsString()));
            }
            for (JsonElement e : readArray("whitelist.json")) {
                whitelist.add(UUID.fromString(e.getAsJsonObject().get("uuid").getAsString()));
            }
            File properties = new File(folder, "server.properties");
            if (properties.exists()) {
                Properties p = new Properties();
                try (var reader = Files.newBufferedReader(properties.toPath())) {
                    p.load(reader);
                }
                whitelistOn = Boolean.parseBoolean(p.getProperty("white-list", "false"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JsonArray readArray(String name) throws IOException {
        File file = new File(folder, name);
        return file.exists() ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray() : new JsonArray();
    }
}
