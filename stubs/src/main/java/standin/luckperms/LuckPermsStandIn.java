/*
 * Stand-in for the LuckPerms plugin (not the real program; no registry serves it). Written from
 * InviteMe's LuckPermsIntegration, which it serves through the real net.luckperms.api.LuckPerms
 * interface (see LuckPermsApi), and from the console forms of DESIGN.md section 2. Users with
 * permission nodes and parent groups live in memory and in plugins/LuckPerms/users.yml.
 */
package standin.luckperms;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * The LuckPerms stand-in plugin: registers the {@link LuckPerms} service, answers
 * {@code Player.hasPermission} for the nodes set here, and runs the {@code lp} console command.
 */
public class LuckPermsStandIn extends JavaPlugin {

    /** The plugin description the stand-in server loads this class with. */
    public static final String PLUGIN_YML = """
            name: LuckPerms
            version: 5.4-standin
            main: standin.luckperms.LuckPermsStandIn
            description: Stand-in for LuckPerms (users' permission nodes and parent groups)
            commands:
              lp:
                description: lp user <name> permission set <node> [true|false] | parent add|remove <group> | info
            """;

    private static final String USAGE = "Usage: lp user <name> permission set <node> [true|false]"
            + " | lp user <name> parent add|remove <group> | lp user <name> info";

    /** One user's own data: name (may be null), permission nodes in order set, parent groups in order added. */
    static final class StoredUser {
        String name;
        final Map<String, Boolean> permissions = new LinkedHashMap<>();
        final List<String> parents = new ArrayList<>();
    }

    private final Map<UUID, StoredUser> users = new LinkedHashMap<>();
    private File file;

    // ── Lifecycle ───────────────────────────────────────────────────────────

    @Override
    public void onEnable() {
        file = new File(getDataFolder(), "users.yml");
        load();
        Bukkit.getServicesManager().register(LuckPerms.class, LuckPermsApi.create(this), this, ServicePriority.Normal);
        StandInServer.setPermissionOverlay(this::overlay);
        Objects.requireNonNull(getCommand("lp")).setExecutor(this::onLp);
    }

    @Override
    public void onDisable() {
        StandInServer.setPermissionOverlay((uuid, node) -> null);
        save();
    }

    // ── The users (shared by the API, the overlay and the command) ──────────

    /** The user's data, created empty when the user is new. */
    synchronized StoredUser user(UUID uuid) {
        return users.computeIfAbsent(uuid, u -> new StoredUser());
    }

    /** Own nodes plus {@code group.<parent>} for each parent, as LuckPerms' permission map has them. */
    synchronized Map<String, Boolean> permissionMap(UUID uuid) {
        StoredUser user = user(uuid);
        Map<String, Boolean> map = new LinkedHashMap<>(user.permissions);
        for (String parent : user.parents) map.put("group." + parent, true);
        return map;
    }

    /** The first parent group, else {@code default}. */
    synchronized String primaryGroup(UUID uuid) {
        List<String> parents = user(uuid).parents;
        return parents.isEmpty() ? "default" : parents.getFirst();
    }

    /** Adds a parent group; false when the user already has it. */
    synchronized boolean addParent(UUID uuid, String group) {
        List<String> parents = user(uuid).parents;
        if (parents.contains(group.toLowerCase())) return false;
        return parents.add(group.toLowerCase());
    }

    /** Removes a parent group; false when the user does not have it. */
    synchronized boolean removeParent(UUID uuid, String group) {
        return user(uuid).parents.remove(group.toLowerCase());
    }

    private synchronized Boolean overlay(UUID uuid, String node) {
        return users.containsKey(uuid) ? permissionMap(uuid).get(node) : null;
    }

    // ── File ────────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private synchronized void load() {
        users.clear();
        if (!file.exists()) return;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<String, Object> root = new Yaml().load(reader);
            if (root == null) return;
            for (Map.Entry<String, Object> entry : root.entrySet()) {
                Map<String, Object> data = (Map<String, Object>) entry.getValue();
                StoredUser user = user(UUID.fromString(entry.getKey()));
                user.name = (String) data.get("name");
                Map<String, Boolean> permissions = (Map<String, Boolean>) data.get("permissions");
                if (permissions != null) user.permissions.putAll(permissions);
                List<String> parents = (List<String>) data.get("parents");
                if (parents != null) user.parents.addAll(parents);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** Writes all users to {@code plugins/LuckPerms/users.yml}. */
    synchronized void save() {
        Map<String, Object> root = new LinkedHashMap<>();
        users.forEach((uuid, user) -> {
            Map<String, Object> data = new LinkedHashMap<>();
            if (user.name != null) data.put("name", user.name);
            data.put("permissions", new LinkedHashMap<>(user.permissions));
            data.put("parents", new ArrayList<>(user.parents));
            root.put(uuid.toString(), data);
        });
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(root, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    // ── lp command ──────────────────────────────────────────────────────────

    private boolean onLp(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("user")) {
            sender.sendMessage(USAGE);
            return true;
        }
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
        UUID uuid = player.getUniqueId();
        String name = player.getName() != null ? player.getName() : args[1];
        synchronized (this) {
            user(uuid).name = name;
        }
        String action = args[2].toLowerCase();

        if (action.equals("info") && args.length == 3) {
            info(sender, uuid, name);
        } else if (action.equals("permission") && (args.length == 5 || args.length == 6)
                && args[3].equalsIgnoreCase("set")) {
            boolean value = args.length == 5 || Boolean.parseBoolean(args[5]);
            synchronized (this) {
                user(uuid).permissions.put(args[4], value);
            }
            save();
            sender.sendMessage("Set " + args[4] + " to " + value + " for " + name + ".");
        } else if (action.equals("parent") && args.length == 5 && args[3].equalsIgnoreCase("add")) {
            boolean added = addParent(uuid, args[4]);
            save();
            sender.sendMessage(added ? name + " now inherits permissions from " + args[4].toLowerCase() + "."
                    : name + " already inherits from " + args[4].toLowerCase() + ".");
        } else if (action.equals("parent") && args.length == 5 && args[3].equalsIgnoreCase("remove")) {
            boolean removed = removeParent(uuid, args[4]);
            save();
            sender.sendMessage(removed ? name + " no longer inherits permissions from " + args[4].toLowerCase() + "."
                    : name + " does not inherit from " + args[4].toLowerCase() + ".");
        } else {
            sender.sendMessage(USAGE);
        }
        return true;
    }

    private synchronized void info(CommandSender sender, UUID uuid, String name) {
        StoredUser user = user(uuid);
        sender.sendMessage("User Info: " + name + " (" + uuid + ")");
        sender.sendMessage("- Primary Group: " + primaryGroup(uuid));
        sender.sendMessage("- Parent Groups: " + (user.parents.isEmpty() ? "(none)" : String.join(", ", user.parents)));
        sender.sendMessage("- Permissions:" + (user.permissions.isEmpty() ? " (none)" : ""));
        user.permissions.forEach((node, value) -> sender.sendMessage("    " + node + " = " + value));
    }
}
