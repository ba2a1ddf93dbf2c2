package com.fenretec.inviteme.listeners;

import com.fenretec.inviteme.InviteMe;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final InviteMe plugin;
    private boolean welcomeEnabled;
    private boolean inviterNotifyEnabled;
    private boolean adminWarnEnabled;
    private boolean updateNoticeEnabled;
    /**
     * This is in memory only and reset only by reload(), so one warning is sent per server session
     * or reload, not one per admin.
     */
    private boolean warningSent = false;

    public PlayerJoinListener(InviteMe plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Reloads configuration settings from config.yml.
     */
    public void reload() {
        loadConfig();
        // Resetting lets the next admin to join see warnings for the reloaded settings.
        warningSent = false;
    }

    private void loadConfig() {
        this.welcomeEnabled = plugin.getConfig()
                .getBoolean("join-notifications.welcome-message.enabled", true);
        this.inviterNotifyEnabled = plugin.getConfig()
                .getBoolean("join-notifications.inviter-notification.enabled", true);
        this.adminWarnEnabled = plugin.getConfig()
                .getBoolean("join-notifications.admin-misconfig-warning.enabled", true);
        this.updateNoticeEnabled = plugin.getConfig()
                .getBoolean("version-checker.notify-admins", true);
    }

    /**
     * Handles first-time player joins to show welcome message and notify inviter.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onFirstJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Only process for first-time players
        if (player.hasPlayedBefore()) {
            // Only a player's first join reaches the database update and the messages below.
            return;
        }

        // Capture values for async use
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();

        // Async DB operations
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // Mark invite as joined
            plugin.getInviteData().markInviteAsJoined(uuid);

            // Skip the messages if both are disabled
            if (!welcomeEnabled && !inviterNotifyEnabled) {
                return;
            }

            // Get inviter name from database
            Optional<String> inviterName = plugin.getInviteData().getInviter(uuid);

            // Return to main thread for messaging
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Send welcome message to player
                if (welcomeEnabled) {
                    if (inviterName.isPresent()) {
                        player.sendMessage(plugin.getMessages().getComponent(
                                "join.welcome", "inviter", inviterName.get()));
                    } else {
                        player.sendMessage(plugin.getMessages().getComponent("join.welcome_unknown"));
                    }
                }

                // Notify inviter if online
                if (inviterNotifyEnabled) {
                    inviterName.ifPresent(inviterNameStr -> {
                        // The lookup uses the inviter name from the database and needs an exact
                        // match, so an inviter now known by another name is not found.
                        Player inviter = plugin.getServer().getPlayerExact(inviterNameStr);
                        if (inviter != null && inviter.isOnline()) {
                            inviter.sendMessage(plugin.getMessages().getComponent(
                                    "join.inviter_notify", "player", playerName));
                        }
                    });
                }
            });
        });
    }

    /**
     * Shows a misconfiguration warning to admins on their first join per session.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdminJoin(PlayerJoinEvent event) {
        // Once warningSent is set, later admins skip the rest of this handler, including the
        // config checks.
        if (!adminWarnEnabled || warningSent) {
            return;
        }

        Player player = event.getPlayer();

        // Check admin permission
        if (!player.isOp() && !player.hasPermission("invite.admin")) {
            return;
        }

        // Check for misconfiguration issues
        List<Component> warnings = buildMisconfigWarnings();
        // An empty list leaves warningSent false, so a later admin join checks the config again.
        if (warnings.isEmpty()) {
            return;
        }

        // Mark as sent to avoid spamming (per server session)
        warningSent = true;

        // Send warnings with a slight delay so it appears after join messages
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            player.sendMessage(plugin.getMessages().getComponent("join.admin_misconfig_header"));
            warnings.forEach(player::sendMessage);
            player.sendMessage(plugin.getMessages().getComponent("join.admin_misconfig_footer"));
        }, 20L); // 1 second delay
    }

    /**
     * Shows update notification to admins when a new version is available.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdminUpdateNotice(PlayerJoinEvent event) {
        if (!updateNoticeEnabled) {
            return;
        }

        Player player = event.getPlayer();

        if (!player.isOp() && !player.hasPermission("invite.admin")) {
            return;
        }

        // Slight delay after admin warnings
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            plugin.notifyAdminOfUpdate(player);
        }, 40L); // 2 seconds delay
    }

    /**
     * Builds a list of misconfiguration warnings based on current settings.
     */
    private List<Component> buildMisconfigWarnings() {
        List<Component> warnings = new ArrayList<>();

        boolean isPlugin = plugin.isPluginAccessMode();
        boolean hasWhitelist = plugin.getServer().hasWhitelist();
        // The default of true matches the default used by WhitelistSyncListener.
        boolean syncEnabled = plugin.getConfig().getBoolean("whitelist-sync.enabled", true);

        // Warning: Native mode without server whitelist = open server
        if (!isPlugin && !hasWhitelist) {
            warnings.add(plugin.getMessages().getComponent("join.admin_misconfig_native_open"));
        }

        // Warning: Plugin mode but server whitelist is enabled (double whitelist)
        if (isPlugin && hasWhitelist) {
            warnings.add(plugin.getMessages().getComponent("join.admin_misconfig_plugin_whitelist"));
        }

        // Warning: Native mode without sync enabled (manual whitelist management)
        if (!isPlugin && !syncEnabled) {
            warnings.add(plugin.getMessages().getComponent("join.admin_misconfig_sync_disabled"));
        }

        return warnings;
    }
}
