/*
 * Routes /invite by its arguments: none opens the GUI for a player or prints usage to the console,
 * "remove" hands the name and an optional reason to the plugin's uninvite, and anything else is an
 * invite with an optional duration that becomes an expiry time in epoch seconds.
 */
package com.fenretec.inviteme.commands;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.gui.InviteGUI;
import com.fenretec.inviteme.utils.Durations;

import java.time.Instant;
import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /invite}: opens the GUI for a player; {@code /invite <player> [duration]} invites
 * (a duration needs {@code invite.temp}); {@code /invite remove <player> [reason…]} uninvites.
 */
@SuppressWarnings("NullableProblems")
public class InviteCommand implements CommandExecutor {

    private final InviteMe plugin;

    public InviteCommand(InviteMe plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {

        if (args.length == 0) {
            if (sender instanceof Player player) {
                InviteGUI.open(plugin, player);
            } else {
                sender.sendMessage(plugin.getMessages().getComponent("invite.usage"));
            }
            return true;
        }

        // Checked before the argument-count limit, so a removal reason may run to any number of
        // words; no permission is checked here for removal.
        if (args[0].equalsIgnoreCase("remove")) {
            if (args.length < 2) {
                sender.sendMessage(plugin.getMessages().getComponent("invite.usage"));
                return true;
            }
            // For "remove Steve left spawn" the reason becomes "left spawn"; with only a name it
            // stays null.
            String reason = args.length > 2
                    ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                    : null;
            plugin.uninvitePlayer(args[1], sender, reason);
            return true;
        }

        if (args.length > 2) {
            sender.sendMessage(plugin.getMessages().getComponent("invite.usage"));
            return true;
        }

        // One argument is a permanent invite needing invite.use, two is a timed invite needing
        // invite.temp.
        if (!sender.hasPermission(args.length == 1 ? "invite.use" : "invite.temp")) {
            sender.sendMessage(plugin.getMessages().getComponent("general.no_permission"));
            return true;
        }

        Long expiresAt = null;
        if (args.length == 2) {
            Long millis = Durations.parse(args[1]);
            if (millis == null) {
                sender.sendMessage(plugin.getMessages().getComponent("invite.invalid_duration",
                        "duration", args[1]));
                return true;
            }
            // Integer division drops sub-second parts: 90000 ms adds 90 seconds, 1500 ms adds 1.
            expiresAt = Instant.now().getEpochSecond() + millis / 1000;
        }

        // A null expiresAt means the invite never expires.
        plugin.invitePlayer(args[0], sender, expiresAt);
        return true;
    }
}
