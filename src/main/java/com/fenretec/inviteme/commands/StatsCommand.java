/*
 * Handles the stats command. When the first argument is "clear", it wipes one player's per-player
 * and pair statistics. Otherwise it prints invite totals and a ranked list of top inviters. Both
 * paths check permissions and parse arguments on the calling thread. They then do their storage
 * reads or writes in an async scheduler task and hop back with runTask before sending any message
 * to the sender.
 */
package com.fenretec.inviteme.commands;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.storage.InviteStorage;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("NullableProblems")
public class StatsCommand implements CommandExecutor {

    /**
     * Used when no numeric argument is given; MAX_TOP is the inclusive upper bound a sender may
     * request.
     */
    private static final int DEFAULT_TOP = 10;
    private static final int MAX_TOP     = 50;

    private final InviteMe plugin;

    public StatsCommand(InviteMe plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {

        // The clear branch is tested before the invite.stats permission, so clearing is gated only
        // by the invite.admin check inside clearStats.
        if (args.length >= 1 && args[0].equalsIgnoreCase("clear")) {
            clearStats(sender, args);
            return true;
        }

        if (!sender.hasPermission("invite.stats")) {
            sender.sendMessage(plugin.getMessages().getComponent("general.no_permission"));
            return true;
        }

        int top = DEFAULT_TOP;
        // Any other first argument must parse as an integer from 1 to 50. For example, "25" lists
        // 25 inviters, while "0", "51" or "abc" print the usage message and stop.
        if (args.length >= 1) {
            try {
                top = Integer.parseInt(args[0]);
                if (top < 1 || top > MAX_TOP) {
                    sender.sendMessage(plugin.getMessages().getComponent("stats.usage"));
                    return true;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getMessages().getComponent("stats.usage"));
                return true;
            }
        }

        // top is reassigned above, so it is copied into an effectively final local that the
        // lambdas below can capture.
        final int topLimit = top;

        // The three storage reads run off the main thread. Their results are captured as locals
        // and handed to a main-thread task that sends the whole message block in order.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            InviteStorage storage = plugin.getInviteData();

            int totalInvites = storage.getTotalInvites();
            int totalPlayers = storage.getTotalInvitedPlayers();
            List<Map.Entry<String, Integer>> topInviters = storage.getTopInviters(topLimit);

            plugin.getServer().getScheduler().runTask(plugin, () -> {
                sender.sendMessage(plugin.getMessages().getComponent("stats.header"));
                sender.sendMessage(plugin.getMessages().getComponent("stats.total_invites", "count", totalInvites));
                sender.sendMessage(plugin.getMessages().getComponent("stats.total_players", "count", totalPlayers));
                sender.sendMessage(plugin.getMessages().getComponent("stats.top_header"));

                if (topInviters.isEmpty()) {
                    sender.sendMessage(plugin.getMessages().getComponent("stats.no_data"));
                } else {
                    // Ranks follow the order returned by getTopInviters and always increase by
                    // one, so tied counts still get distinct consecutive ranks.
                    int rank = 1;
                    for (Map.Entry<String, Integer> entry : topInviters) {
                        sender.sendMessage(plugin.getMessages().getComponent("stats.top_entry",
                                "rank",   rank,
                                "player", entry.getKey(),
                                "count",  entry.getValue()));
                        rank++;
                    }
                }

                sender.sendMessage(plugin.getMessages().getComponent("stats.footer"));
            });
        });

        return true;
    }

    /**
     * Clears the stored statistics of the player named in the second argument, resolving that name
     * to a UUID first.
     */
    private void clearStats(CommandSender sender, String[] args) {
        if (!sender.hasPermission("invite.admin")) {
            sender.sendMessage(plugin.getMessages().getComponent("general.no_permission"));
            return;
        }

        // A target name is required, as in "clear Steve"; without it only the usage text is sent.
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessages().getComponent("stats.clear_usage"));
            return;
        }

        final String playerName = args[1];
        // The online lookup uses the exact name and happens before going async, so the async task
        // only sees the captured UUID, never the Player object.
        final Player onlineTarget = plugin.getServer().getPlayerExact(playerName);
        final UUID onlineUuid = onlineTarget != null ? onlineTarget.getUniqueId() : null;

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // Offline names are resolved with resolveUUID inside the async task. A null result
            // reports not_found and clears nothing.
            UUID uuid = onlineUuid != null ? onlineUuid : plugin.resolveUUID(playerName);

            if (uuid == null) {
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        sender.sendMessage(plugin.getMessages().getComponent("invite.not_found", "player", playerName)));
                return;
            }

            // Both stores are cleared for the same UUID, and the confirmation is scheduled only
            // after both calls return.
            plugin.getPlayerStats().clearStats(uuid);
            plugin.getPairStats().clearStats(uuid);

            plugin.getServer().getScheduler().runTask(plugin, () ->
                    sender.sendMessage(plugin.getMessages().getComponent("stats.cleared", "player", playerName)));
        });
    }
}
