/*
 * Suggests completions for the invite command by argument position: the first offers "remove" to
 * holders of invite.admin plus online players whose UUID is not in the invite data, sorted by
 * name; the second offers invited names after "remove" (admins only) or duration presets for
 * holders of invite.temp. Matching lowercases the typed text and each candidate before a prefix
 * test.
 */
package com.fenretec.inviteme.commands.completers;

import com.fenretec.inviteme.InviteMe;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Completes {@code /invite}: online players not invited yet (and {@code remove} for admins),
 * invited names after {@code remove}, and a few durations for {@code invite.temp}.
 */
@SuppressWarnings("NullableProblems")
public class InviteTabCompleter implements TabCompleter {

    private static final List<String> DURATIONS = List.of("30m", "1h", "12h", "1d", "7d");

    private final InviteMe plugin;

    public InviteTabCompleter(InviteMe plugin) {
        this.plugin = plugin;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {

        boolean admin = sender.hasPermission("invite.admin");

        if (args.length == 1) {
            String input = args[0].toLowerCase();
            // Fetched once per call, so every online player is checked against the same set.
            Set<UUID> invited = plugin.getInviteData().getInvitedUuids();
            List<String> completions = new ArrayList<>();
            // Added before the player names, so it leads the list; an empty input matches it,
            // since every string starts with "".
            if (admin && "remove".startsWith(input)) completions.add("remove");
            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> !invited.contains(p.getUniqueId()))
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(input))
                    .sorted()
                    .forEach(completions::add);
            return completions;
        }

        if (args.length == 2) {
            String input = args[1].toLowerCase();
            if (args[0].equalsIgnoreCase("remove")) {
                // Null names from the invite data are skipped before lowercasing; a non-admin gets
                // no suggestions after typing remove.
                return admin
                        ? plugin.getInviteData().getAllInvitedPlayers().stream()
                            .filter(name -> name != null && name.toLowerCase().startsWith(input))
                            .sorted()
                            .collect(Collectors.toList())
                        : List.of();
            }
            // Typing "1" yields 1h, 12h and 1d, in list order rather than sorted.
            if (sender.hasPermission("invite.temp")) {
                return DURATIONS.stream()
                        .filter(d -> d.startsWith(input))
                        .collect(Collectors.toList());
            }
        }

        // Reached for a third or later argument, and for a second argument without invite.temp.
        return List.of();
    }
}
