/*
 * Supplies tab completions for the im command, but only to senders with invite.admin. Suggestions
 * depend on the argument count. The first argument completes subcommand names; the second
 * completes options for stats, version, debug, boost, migrate and log. The third completes invited
 * player names, online player names or log limits, and a fourth argument is completed only for
 * "boost check". Matching is a prefix test on the lowercased argument being typed, with player
 * names drawn either from invite storage or from online players.
 */
package com.fenretec.inviteme.commands.completers;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.commands.ImCommand;
import com.fenretec.inviteme.commands.debug.DebugCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("NullableProblems")
public class ImTabCompleter implements TabCompleter {

    /**
     * Taken from ImCommand so the completer offers the same subcommand list the command uses.
     */
    private static final List<String> SUBCOMMANDS = ImCommand.SUBCOMMANDS;
    private static final List<String> BOOST_SUBS  = List.of("status", "check");
    private static final List<String> LOG_SUBS    = List.of("list", "export");
    private static final List<String> BACKENDS    = List.of("sqlite", "mysql", "postgresql");
    /**
     * Kept as strings because they are matched by prefix against typed text, like every other
     * suggestion.
     */
    private static final List<String> LOG_LIMITS  = List.of("10", "20", "50", "100");

    private final InviteMe plugin;

    public ImTabCompleter(InviteMe plugin) {
        this.plugin = plugin;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {

        // An empty list, rather than null, is returned so that Bukkit does not fall back to its
        // default player-name suggestions.
        if (!sender.hasPermission("invite.admin")) return List.of();

        if (args.length == 1) {
            // The typed text is lowercased so matching ignores case, since the constant lists in
            // this class are lowercase.
            String input = args[0].toLowerCase();
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(input))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            String sub   = args[0].toLowerCase();
            String input = args[1].toLowerCase();

            // An empty input matches every option, because every string starts with "". For
            // example, "migrate my" suggests only mysql, and "stats c" suggests clear.
            return switch (sub) {
                case "stats" -> "clear".startsWith(input) ? List.of("clear") : List.of();
                case "version" -> "check".startsWith(input) ? List.of("check") : List.of();
                case "debug" -> DebugCommand.SECTIONS.stream()
                        .filter(s -> s.startsWith(input))
                        .collect(Collectors.toList());
                case "boost" -> BOOST_SUBS.stream()
                        .filter(s -> s.startsWith(input))
                        .collect(Collectors.toList());
                case "migrate" -> BACKENDS.stream()
                        .filter(s -> s.startsWith(input))
                        .collect(Collectors.toList());
                case "log" -> LOG_SUBS.stream()
                        .filter(s -> s.startsWith(input))
                        .collect(Collectors.toList());
                default -> List.of();
            };
        }

        if (args.length == 3) {
            String sub   = args[0].toLowerCase();
            String subCmd = args[1].toLowerCase();
            String input  = args[2].toLowerCase();

            return switch (sub) {
                // Names come from invite storage, with nulls skipped. They are sorted in natural
                // String order, which puts uppercase before lowercase.
                case "stats" -> subCmd.equals("clear")
                        ? plugin.getInviteData().getAllInvitedPlayers().stream()
                            .filter(name -> name != null && name.toLowerCase().startsWith(input))
                            .sorted()
                            .collect(Collectors.toList())
                        : List.of();
                // Either boost subcommand, status or check, completes online player names at this
                // position.
                case "boost" -> BOOST_SUBS.contains(subCmd)
                        ? onlinePlayers(input)
                        : List.of();
                // "export" offers "global" plus invited names, while "list" offers row limits plus
                // names. For example, "log list 1" yields 10 and 100, followed by any invited
                // names starting with "1".
                case "log" -> {
                    if (!subCmd.equals("list") && !subCmd.equals("export")) yield List.of();
                    List<String> completions = new ArrayList<>();
                    if (subCmd.equals("export") && "global".startsWith(input)) completions.add("global");
                    // Limit suggestions only for list command
                    if (subCmd.equals("list")) {
                        LOG_LIMITS.stream().filter(n -> n.startsWith(input)).forEach(completions::add);
                    }
                    // Player names for both subcommands
                    if (!input.isEmpty()) {
                        plugin.getInviteData().getAllInvitedPlayers().stream()
                                .filter(name -> name != null && name.toLowerCase().startsWith(input))
                                .sorted()
                                .forEach(completions::add);
                    }
                    yield completions;
                }
                default -> List.of();
            };
        }

        // The fourth argument of "boost check" also completes online player names
        if (args.length == 4 && args[0].equalsIgnoreCase("boost") && args[1].equalsIgnoreCase("check")) {
            // The fourth argument is lowercased because onlinePlayers expects an already
            // lowercased prefix.
            return onlinePlayers(args[3].toLowerCase());
        }

        return List.of();
    }

    /**
     * Returns online player names whose lowercased form starts with the given prefix, sorted. The
     * caller must pass the prefix already lowercased for the match to ignore case.
     */
    private List<String> onlinePlayers(String prefix) {
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(prefix))
                .sorted()
                .collect(Collectors.toList());
    }
}
