/*
 * Shows admins the installed plugin version and the latest update-check result. With "check" as
 * the argument, it triggers a fresh check first. onCommand chooses between the status the plugin
 * already holds and a new one delivered to the checkForUpdatesNow callback. show formats either
 * status into a message block shaped by its state, any error, and the time of the last check.
 */
package com.fenretec.inviteme.commands;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.utils.Durations;
import com.fenretec.inviteme.utils.Messages;
import com.fenretec.inviteme.utils.VersionChecker;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("NullableProblems")
public class VersionCommand implements CommandExecutor {

    private final InviteMe plugin;

    public VersionCommand(InviteMe plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {

        if (!sender.hasPermission("invite.admin")) {
            sender.sendMessage(plugin.getMessages().getComponent("general.no_permission"));
            return true;
        }

        VersionChecker.UpdateStatus current = plugin.getUpdateStatus();
        // Any argument other than "check" simply shows the current status.
        boolean check = args.length > 0 && args[0].equalsIgnoreCase("check");

        // When the checker is disabled, "check" is ignored and the stored status is shown instead.
        if (check && current.state() != VersionChecker.State.DISABLED) {
            sender.sendMessage(plugin.getMessages().getComponent("version.checking"));
            // The "checking" notice is sent immediately; show runs later from the callback with
            // the new status.
            plugin.checkForUpdatesNow(status -> show(sender, status));
        } else {
            show(sender, current);
        }
        return true;
    }

    private void show(CommandSender sender, VersionChecker.UpdateStatus status) {
        Messages messages = plugin.getMessages();
        // Falls back to the server's reported Minecraft version when the status carries none.
        String mcVersion  = status.currentMCVersion() != null
                ? status.currentMCVersion()
                : plugin.getServer().getMinecraftVersion();

        sender.sendMessage(messages.getComponent("version.header"));
        sender.sendMessage(messages.getComponent("version.installed",
                "version",    plugin.getPluginMeta().getVersion(),
                "mc_version", mcVersion));

        switch (status.state()) {
            // The disabled state returns early with its own footer, skipping the error, last-check
            // and hint lines sent by every other state.
            case DISABLED -> {
                sender.sendMessage(messages.getComponent("version-checker.disabled_notice"));
                sender.sendMessage(messages.getComponent("version.footer"));
                return;
            }
            case NOT_CHECKED -> sender.sendMessage(messages.getComponent("version.not_checked"));
            case UP_TO_DATE  -> sender.sendMessage(messages.getComponent("version.up_to_date",
                    "mc_version", mcVersion));
            // Both this case and NOT_LISTED read bestVersion, and both end with a download link
            // built from it.
            case UPDATE_AVAILABLE -> {
                sender.sendMessage(messages.getComponent("version.update_available",
                        "version", status.bestVersion().versionNumber()));
                sender.sendMessage(messages.getComponent("version-checker.versions_behind",
                        "count", status.versionsBehind()));
                sender.sendMessage(VersionChecker.downloadLink(messages, status.bestVersion()));
            }
            case NOT_LISTED -> {
                sender.sendMessage(messages.getComponent("version.not_listed",
                        "version",    status.bestVersion().versionNumber(),
                        "mc_version", mcVersion));
                sender.sendMessage(VersionChecker.downloadLink(messages, status.bestVersion()));
            }
            // Any other state adds no state line but still reaches the error, last-check, hint and
            // footer lines below.
            default -> {
            }
        }

        // An error is shown in addition to the state line, not instead of it.
        if (status.error() != null) {
            sender.sendMessage(messages.getComponent("version.check_failed", "error", status.error()));
        }

        // A checkedAt of zero or less is treated as never checked. Otherwise the elapsed time is
        // now minus checkedAt; a check 90 seconds ago passes 90000 ms to Durations.format.
        if (status.checkedAt() > 0L) {
            sender.sendMessage(messages.getComponent("version.last_check", "ago",
                    Durations.format(System.currentTimeMillis() - status.checkedAt())));
        }

        sender.sendMessage(messages.getComponent("version.hint"));
        sender.sendMessage(messages.getComponent("version.footer"));
    }
}
