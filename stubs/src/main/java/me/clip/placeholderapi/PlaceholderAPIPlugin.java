/*
 * Stand-in for PlaceholderAPI's plugin class (not the real program; no registry serves it).
 * Written from InviteMe's callers (InviteMe registers InviteMeExpansion when a plugin named
 * PlaceholderAPI is present) and the console form `papi parse <name> <text>` of DESIGN.md
 * section 2. It holds the registered expansions by identifier.
 */
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** The PlaceholderAPI stand-in plugin: the expansion registry and the {@code papi} console command. */
public class PlaceholderAPIPlugin extends JavaPlugin {

    /** The plugin description the stand-in server loads this class with. */
    public static final String PLUGIN_YML = """
            name: PlaceholderAPI
            version: 2.11-standin
            main: me.clip.placeholderapi.PlaceholderAPIPlugin
            description: Stand-in for PlaceholderAPI (expansions and %identifier_params% parsing)
            commands:
              papi:
                description: papi parse <name> <text>
            """;

    private static PlaceholderAPIPlugin instance;

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The enabled PlaceholderAPI plugin, or null. */
    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        Objects.requireNonNull(getCommand("papi")).setExecutor(this::onPapi);
    }

    @Override
    public void onDisable() {
        expansions.clear();
        if (instance == this) instance = null;
    }

    // ── Registry (stand-in internals, used by PlaceholderExpansion and PlaceholderAPI) ──

    /** Registers the expansion under its lower-cased identifier, replacing an earlier one. */
    public boolean registerExpansion(PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    /** The expansion registered under the identifier, or null. */
    PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase());
    }

    // ── papi command ────────────────────────────────────────────────────────

    private boolean onPapi(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: papi parse <name> <text>");
            return true;
        }
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        sender.sendMessage(PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer(args[1]), text));
        return true;
    }
}
