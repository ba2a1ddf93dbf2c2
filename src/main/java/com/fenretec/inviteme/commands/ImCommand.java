/*
 * Handles the admin command by lowercasing the first argument, checking it against SUBCOMMANDS and
 * the admin permission, then either passing the remaining arguments to a delegated executor or
 * handling them in a private method. The reload and boost handlers run entirely on the calling
 * thread. Migrate, log listing and export, and player lookups push their blocking work through
 * async() and send every reply through sync(), so messages reach senders from the main thread. The
 * only state is the plugin and the four executors built in the constructor, which are reused for
 * every call.
 */
package com.fenretec.inviteme.commands;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.models.ActionLogEntry;
import com.fenretec.inviteme.utils.Messages;
import com.fenretec.inviteme.utils.MutualBoostManager;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /im}: the admin command. Routes {@code stats}, {@code sync}, {@code version}
 * and {@code debug} with their own arguments to their executors and handles
 * {@code reload}, {@code boost}, {@code migrate} and {@code log} itself.
 * Everything but {@code stats} (which checks {@code invite.stats}) needs {@code invite.admin}.
 */
@SuppressWarnings("NullableProblems")
public class ImCommand implements CommandExecutor {

    /** The sub-commands, in usage order. */
    public static final List<String> SUBCOMMANDS =
            List.of("reload", "stats", "sync", "version", "debug", "boost", "migrate", "log");

    /**
     * Targets that migrate accepts; sqlite is listed so it can be refused with its own message,
     * since it is the source of a migration.
     */
    private static final List<String> BACKENDS = List.of("sqlite", "mysql", "postgresql");

    /** Entries shown by {@code /im log list} without a limit, and for a player. */
    private static final int DEFAULT_LOG_LIMIT = 10;

    /**
     * Second-resolution stamp in export file names, so exports made in different seconds get
     * different files.
     */
    private static final DateTimeFormatter EXPORT_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final InviteMe plugin;
    private final StatsCommand statsCommand;
    private final SyncCommand syncCommand;
    private final VersionCommand versionCommand;
    private final com.fenretec.inviteme.commands.debug.DebugCommand debugCommand;

    /**
     * Sub-command executors are created once here and reused for every /im call.
     */
    public ImCommand(InviteMe plugin) {
        this.plugin         = plugin;
        this.statsCommand   = new StatsCommand(plugin);
        this.syncCommand    = new SyncCommand(plugin);
        this.versionCommand = new VersionCommand(plugin);
        this.debugCommand   = new com.fenretec.inviteme.commands.debug.DebugCommand(plugin);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {

        // Lowercasing makes "/im RELOAD" match; with no arguments sub is "", which is not in
        // SUBCOMMANDS, so the usage message is shown.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        if (!SUBCOMMANDS.contains(sub)) {
            sender.sendMessage(plugin.getMessages().getComponent("im.usage",
                    "subcommands", String.join("|", SUBCOMMANDS)));
            return true;
        }

        // The stats sub-command is exempt from this gate, leaving its own permission check to
        // StatsCommand.
        if (!sub.equals("stats") && !sender.hasPermission("invite.admin")) {
            sender.sendMessage(plugin.getMessages().getComponent("general.no_permission"));
            return true;
        }

        // args is non-empty here because sub matched a listed name, so this yields the arguments
        // after the sub-command; for example "/im log list 5" gives ["list", "5"].
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        // No default branch is needed because the SUBCOMMANDS check already guarantees a match; a
        // name added to SUBCOMMANDS also needs a case here.
        switch (sub) {
            case "reload"  -> reload(sender);
            case "stats"   -> statsCommand.onCommand(sender, command, label, rest);
            case "sync"    -> syncCommand.onCommand(sender, command, label, rest);
            case "version" -> versionCommand.onCommand(sender, command, label, rest);
            case "debug"   -> debugCommand.onCommand(sender, command, label, rest);
            case "boost"   -> boost(sender, rest);
            case "migrate" -> migrate(sender, rest);
            case "log"     -> log(sender, rest);
        }
        // Always true, so Bukkit never prints the command's configured usage text.
        return true;
    }

    // ── Reload ────────────────────────────────────────────────────────────────

    private void reload(CommandSender sender) {
        plugin.reloadConfiguration(sender.getName());
        sender.sendMessage(plugin.getMessages().getComponent("im.reloaded"));
    }

    // ── Boost ─────────────────────────────────────────────────────────────────

    /** {@code boost status [player]} and {@code boost check <player> [player]}; a missing player is the sender. */
    private void boost(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (!plugin.getBoostManager().isEnabled()) {
            sender.sendMessage(messages.getComponent("boost.disabled"));
            return;
        }

        String mode   = args.length > 0 ? args[0].toLowerCase() : "";
        // For a player running "/im boost check Bob", first is "Bob" and second defaults to the
        // sender, so Bob is checked against the sender; from the console a missing name stays null
        // and leads to the usage message.
        String first  = playerName(args, 1, sender);
        String second = playerName(args, 2, sender);
        if (mode.equals("status") && first != null) {
            boostStatus(sender, first);
        } else if (mode.equals("check") && args.length > 1 && second != null) {
            boostCheck(sender, args[1], second);
        } else {
            sender.sendMessage(messages.getComponent("boost.usage"));
        }
    }

    /** The argument at {@code index}, else the sender's name when a player runs the command, else null. */
    private static String playerName(String[] args, int index, CommandSender sender) {
        if (args.length > index) return args[index];
        return sender instanceof Player player ? player.getName() : null;
    }

    private void boostStatus(CommandSender sender, String name) {
        Messages messages = plugin.getMessages();
        MutualBoostManager boost = plugin.getBoostManager();
        // Exact-name lookup among online players only; offline or partially typed names get the
        // not_online message.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            sender.sendMessage(messages.getComponent("boost.not_online", "player", name));
            return;
        }

        UUID uuid = target.getUniqueId();
        sender.sendMessage(messages.getComponent("boost.status_header", "player", target.getName()));
        if (boost.hasActiveBoost(uuid)) {
            // Partners are taken from online players for whom the pair is boost-active, sorted by
            // name for stable output.
            List<String> partners = Bukkit.getOnlinePlayers().stream()
                    .filter(p -> boost.isBoostActiveWith(uuid, p.getUniqueId()))
                    .map(Player::getName)
                    .sorted()
                    .toList();
            sender.sendMessage(messages.getComponent("boost.status_active",
                    "count", boost.getBoostPartnerCount(uuid),
                    "partners", String.join(", ", partners)));
        } else {
            sender.sendMessage(messages.getComponent("boost.status_inactive"));
        }
        // The multiplier line is sent in both the active and inactive cases.
        sender.sendMessage(messages.getComponent("boost.status_multiplier",
                "multiplier", number(boost.getEffectiveMultiplier(uuid))));
    }

    /** Whether the pair is boosted and, if not, the first rule it fails. */
    private void boostCheck(CommandSender sender, String name, String otherName) {
        Messages messages = plugin.getMessages();
        MutualBoostManager boost = plugin.getBoostManager();
        Player player = Bukkit.getPlayerExact(name);
        Player other  = Bukkit.getPlayerExact(otherName);
        if (player == null || other == null) {
            sender.sendMessage(messages.getComponent("boost.not_online",
                    "player", player == null ? name : otherName));
            return;
        }

        String playerWorld = player.getWorld().getName();
        String otherWorld  = other.getWorld().getName();
        double radius      = boost.getRadius(playerWorld);

        // The checks run in order: already active, invited in either direction, same world, then
        // distance against the radius configured for the first player's world; a pair that passes
        // all of them is reported as pending.
        if (boost.isBoostActiveWith(player.getUniqueId(), other.getUniqueId())) {
            sender.sendMessage(messages.getComponent("boost.check_active",
                    "player", player.getName(), "other", other.getName()));
        } else if (!invited(player, other) && !invited(other, player)) {
            sender.sendMessage(messages.getComponent("boost.check_not_pair",
                    "player", player.getName(), "other", other.getName()));
        } else if (!playerWorld.equals(otherWorld)) {
            sender.sendMessage(messages.getComponent("boost.check_other_world",
                    "player", player.getName(), "world", playerWorld,
                    "other", other.getName(), "other_world", otherWorld));
        } else {
            // Distance is only computed once both players are known to share a world, because
            // Location.distance throws for locations in different worlds.
            double distance = player.getLocation().distance(other.getLocation());
            // A distance exactly equal to the radius counts as in range and is reported as
            // pending.
            sender.sendMessage(distance > radius
                    ? messages.getComponent("boost.check_too_far",
                            "player", player.getName(), "other", other.getName(),
                            "distance", number(distance), "radius", number(radius), "world", playerWorld)
                    : messages.getComponent("boost.check_pending",
                            "player", player.getName(), "other", other.getName()));
        }
    }

    /** Whether {@code inviter} invited {@code invited}. */
    private boolean invited(Player inviter, Player invited) {
        // Compares UUID strings with the stored inviter of the invited player; a player with no
        // inviter record yields false.
        return plugin.getInviteData().getInviterRecord(invited.getUniqueId())
                .map(record -> inviter.getUniqueId().toString().equals(record.getInviterUuid()))
                .orElse(false);
    }

    /** A number with at most two decimals and no trailing zeros ({@code 2}, {@code 1.5}, {@code 12.34}). */
    private static String number(double value) {
        // Rounds half up to two places, then strips zeros: 1.005 gives 1.01, 2.0 gives "2", and
        // 10.0 gives "10", because toPlainString avoids the "1E+1" that stripTrailingZeros alone
        // would print.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    // ── Migrate ───────────────────────────────────────────────────────────────

    /** {@code migrate <backend>}: copies invites.db into the configured remote backend. */
    private void migrate(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        String backend    = args.length > 0 ? args[0].toLowerCase() : "";
        // The configured type defaults to sqlite and is lowercased so that it compares with the
        // lowercased argument regardless of case.
        String configured = plugin.getConfig().getString("storage.type", "sqlite").toLowerCase();

        // Refusals are checked in order: unknown backend, sqlite as target, then a backend that
        // does not match storage.type; only a matching remote backend starts the copy.
        if (!BACKENDS.contains(backend)) {
            sender.sendMessage(messages.getComponent("migrate.usage"));
        } else if (backend.equals("sqlite")) {
            sender.sendMessage(messages.getComponent("migrate.sqlite_source"));
        } else if (!backend.equals(configured)) {
            sender.sendMessage(messages.getComponent("migrate.set_storage_first", "backend", backend));
        } else {
            sender.sendMessage(messages.getComponent("migrate.started", "backend", backend));
            // The migration blocks, so it runs off the main thread; the completion message carries
            // the copied count and is sent back on the main thread.
            async(() -> {
                int count = plugin.migrateFromSqlite();
                sync(() -> sender.sendMessage(plugin.getMessages().getComponent("migrate.completed",
                        "count", count, "backend", backend)));
            });
        }
    }

    // ── Log ───────────────────────────────────────────────────────────────────

    /** {@code log list [limit|player]} and {@code log export [global|player]}. */
    private void log(CommandSender sender, String[] args) {
        String mode = args.length > 0 ? args[0].toLowerCase() : "";
        // The second argument keeps its case because it may be a player name.
        String arg  = args.length > 1 ? args[1] : null;
        if (mode.equals("list")) {
            logList(sender, arg);
        } else if (mode.equals("export")) {
            logExport(sender, arg);
        } else {
            sender.sendMessage(plugin.getMessages().getComponent("log.usage"));
        }
    }

    private void logList(CommandSender sender, String arg) {
        // A numeric argument is a limit and anything else is a player name: "25" lists 25 global
        // entries, while "Steve" fails parseInt and lists Steve's last 10; a name made only of
        // digits is read as a limit.
        Integer limit = arg == null ? Integer.valueOf(DEFAULT_LOG_LIMIT) : parseInt(arg);
        if (limit != null) {
            async(() -> {
                List<ActionLogEntry> entries = plugin.getActionLog().getLog(limit);
                // showLog is called on the async thread; it builds the lines there and only the
                // sending moves to the main thread.
                showLog(sender, plugin.getMessages().getComponent("log.header", "count", entries.size()), entries);
            });
        } else {
            withPlayer(sender, arg, uuid -> {
                List<ActionLogEntry> entries = plugin.getActionLog().getPlayerLog(uuid.toString(), DEFAULT_LOG_LIMIT);
                showLog(sender, plugin.getMessages().getComponent("log.player_header",
                        "player", arg, "count", entries.size()), entries);
            });
        }
    }

    /** Sends the header and one line per entry (actor, action, target, date, reason) on the main thread. */
    private void showLog(CommandSender sender, Component header, List<ActionLogEntry> entries) {
        Messages messages = plugin.getMessages();
        DateTimeFormatter dates = plugin.getDateTimeFormatConfig().getDateFormatter();
        // Each entry becomes one line, and the reason placeholder is an empty string when the
        // entry has no reason.
        List<Component> lines = entries.stream()
                .map(e -> messages.getComponent("log.entry",
                        "actor", e.getActorName(),
                        "action", e.getActionType(),
                        "target", e.getTargetName(),
                        "date", e.getFormattedDate(dates),
                        "reason", e.getReason() != null
                                ? messages.get("log.entry_reason", "reason", e.getReason()) : ""))
                .toList();
        sync(() -> {
            sender.sendMessage(header);
            // The header is always sent, followed by the empty notice when no entries matched.
            if (lines.isEmpty()) sender.sendMessage(messages.getComponent("log.empty"));
            lines.forEach(sender::sendMessage);
        });
    }

    private void logExport(CommandSender sender, String arg) {
        // The stamp is taken at command time, before any async work, from the server's local
        // clock.
        String stamp = LocalDateTime.now().format(EXPORT_STAMP);
        // No argument or "global" in any case exports the whole log; any other argument is treated
        // as a player name.
        if (arg == null || arg.equalsIgnoreCase("global")) {
            File file = new File(plugin.getDataFolder(), "exports/action-log-" + stamp + ".csv");
            async(() -> export(sender, file, () -> plugin.getActionLog().exportToCsv(file)));
        } else {
            // The player file name uses the name exactly as typed, while the export itself is
            // filtered by the resolved UUID.
            File file = new File(plugin.getDataFolder(), "exports/action-log-" + arg + "-" + stamp + ".csv");
            withPlayer(sender, arg, uuid -> export(sender, file,
                    () -> plugin.getActionLog().exportPlayerToCsv(uuid.toString(), file)));
        }
    }

    /** A CSV write through {@code ActionLogStorage}. */
    private interface CsvWrite {
        void run() throws IOException;
    }

    /** Runs the write and reports the file (or the error) on the main thread. */
    private void export(CommandSender sender, File file, CsvWrite write) {
        // Runs on the calling async thread; only IOException is turned into a failure message,
        // while other exceptions escape into the scheduler task.
        try {
            write.run();
            sync(() -> sender.sendMessage(plugin.getMessages().getComponent("log.exported",
                    "file", file.getPath())));
        } catch (IOException e) {
            sync(() -> sender.sendMessage(plugin.getMessages().getComponent("log.export_failed",
                    "error", e.getMessage())));
        }
    }

    /**
     * Returns null instead of throwing so that logList can fall back to treating the argument as a
     * player name.
     */
    private static Integer parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ── Threads ───────────────────────────────────────────────────────────────

    /**
     * Runs {@code then} off the main thread with the UUID the name resolves to
     * ({@link InviteMe#resolveUUID}); tells the sender when it does not resolve.
     */
    private void withPlayer(CommandSender sender, String name, Consumer<UUID> then) {
        // Name resolution may block, so it runs async; then also runs on that async thread and
        // must use sync() for any reply, as showLog and export do.
        async(() -> {
            UUID uuid = plugin.resolveUUID(name);
            if (uuid == null) {
                sync(() -> sender.sendMessage(plugin.getMessages().getComponent("invite.not_found",
                        "player", name)));
                return;
            }
            then.accept(uuid);
        });
    }

    /**
     * Bukkit async task, used for storage and resolution work that must not block the main thread.
     */
    private void async(Runnable task) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }

    /**
     * Schedules on the main thread on the next tick; every reply built off-thread goes out through
     * here.
     */
    private void sync(Runnable task) {
        plugin.getServer().getScheduler().runTask(plugin, task);
    }
}
