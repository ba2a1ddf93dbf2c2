/*
 * Sends an admin-only diagnostic report to the command sender as localized message components.
 * onCommand checks the permission, then sends fixed sections in order: plugin info, invite
 * statistics, the top five inviters, the sender's own invite status, a PlaceholderAPI test, mutual
 * boost status, storage file details and whitelist sync statistics. Each line is looked up by
 * message key, followed by alternating placeholder name and value arguments, and blank components
 * separate the sections. Both return paths give true, so Bukkit never prints the command's usage
 * text.
 */
package com.fenretec.inviteme.commands;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.listeners.WhitelistSyncListener;
import com.fenretec.inviteme.models.InviteRecord;
import com.fenretec.inviteme.utils.MutualBoostManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Debug Command Handler
 * 
 * Provides administrators with detailed plugin diagnostics
 * Useful for troubleshooting and verifying plugin functionality
 */
public class DebugCommand implements CommandExecutor {

    /**
     * Shared plugin instance that supplies messages, invite data, config values, the boost manager
     * and the sync listener for every section of the report.
     */
    private final InviteMe plugin;

    public DebugCommand(InviteMe plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, 
            @NotNull String label, @NotNull String[] args) {
        
        // Senders without invite.admin get only the no-permission message; returning true here
        // still counts the command as handled.
        if (!sender.hasPermission("invite.admin")) {
            sender.sendMessage(plugin.getMessages().getComponent("general.no_permission"));
            return true;
        }

        sender.sendMessage(plugin.getMessages().getComponent("debug.header"));
        sender.sendMessage(Component.empty());
        
        // Plugin info
        sender.sendMessage(plugin.getMessages().getComponent("debug.section_plugin_info"));
        sender.sendMessage(plugin.getMessages().getComponent("debug.version", "version", plugin.getPluginMeta().getVersion()));
        sender.sendMessage(plugin.getMessages().getComponent("debug.language", "lang", plugin.getMessages().getLanguage()));
        // The status placeholder receives an already localized string from get, not a message key,
        // so the enabled or disabled wording follows the active language.
        sender.sendMessage(plugin.getMessages().getComponent("debug.luckperms", "status", plugin.getMessages().get(plugin.isLuckPermsEnabled() ? "general.enabled" : "general.disabled")));
        sender.sendMessage(Component.empty());
        
        // Invite statistics
        sender.sendMessage(plugin.getMessages().getComponent("debug.section_statistics"));
        // The total counts invite records, while allInvites.size() counts distinct inviter keys;
        // for example, one player with three invites and another with one gives a total of 4 and 2
        // inviters.
        int totalInvites = plugin.getInviteData().getTotalInvites();
        Map<String, List<InviteRecord>> allInvites = plugin.getInviteData().getAllInvites();
        sender.sendMessage(plugin.getMessages().getComponent("debug.total_invites", "count", totalInvites));
        sender.sendMessage(plugin.getMessages().getComponent("debug.total_inviters", "count", allInvites.size()));
        sender.sendMessage(plugin.getMessages().getComponent("debug.max_invites_config", "max", plugin.getMaxInvites()));
        sender.sendMessage(Component.empty());
        
        // Top inviters
        sender.sendMessage(plugin.getMessages().getComponent("debug.section_top_inviters"));
        // Asks for at most five entries; the displayed rank is the list index plus one, so index 0
        // shows as rank 1.
        List<Map.Entry<String, Integer>> topInviters = plugin.getInviteData().getTopInviters(5);
        if (topInviters.isEmpty()) {
            sender.sendMessage(plugin.getMessages().getComponent("debug.no_inviters"));
        } else {
            for (int i = 0; i < topInviters.size(); i++) {
                Map.Entry<String, Integer> entry = topInviters.get(i);
                sender.sendMessage(plugin.getMessages().getComponent("debug.top_entry", "rank", (i + 1), "player", entry.getKey(), "count", entry.getValue()));
            }
        }
        sender.sendMessage(Component.empty());
        
        // Player-specific info
        if (sender instanceof Player player) {
            // This section is shown only to players, because limits, usage and invite history are
            // tied to the sender's UUID; the console skips it.
            sender.sendMessage(plugin.getMessages().getComponent("debug.section_player_info"));
            boolean hasUnlimited = plugin.hasUnlimitedInvites(player);
            int customLimit = plugin.getCustomInviteLimit(player);
            int usedInvites = plugin.getInviteData().getInviteCount(player.getUniqueId());
            
            String infinitySymbol = plugin.getMessages().get("general.unlimited");
            String maxDisplay = hasUnlimited ? infinitySymbol : String.valueOf(customLimit);
            // Remaining invites are clamped at zero, so a limit of 3 with 5 used shows 0 rather
            // than -2. With unlimited invites, both the maximum and the remaining count show the
            // localized unlimited text instead of a number.
            String remDisplay = hasUnlimited ? infinitySymbol : String.valueOf(Math.max(0, customLimit - usedInvites));

            sender.sendMessage(plugin.getMessages().getComponent("debug.has_unlimited", "value", plugin.getMessages().get(hasUnlimited ? "general.yes" : "general.no")));
            sender.sendMessage(plugin.getMessages().getComponent("debug.max_invites_player", "value", maxDisplay));
            sender.sendMessage(plugin.getMessages().getComponent("debug.used_invites", "count", usedInvites));
            sender.sendMessage(plugin.getMessages().getComponent("debug.remaining_invites", "value", remDisplay));
            
            // List player's invites
            List<InviteRecord> myInvites = plugin.getInviteData().getInvites(player.getUniqueId());
            // The header and list are sent only when the player has invited someone, so a player
            // with no invites sees no empty heading.
            if (!myInvites.isEmpty()) {
                sender.sendMessage(plugin.getMessages().getComponent("debug.your_invites_header"));
                for (InviteRecord record : myInvites) {
                    // Each invite date is formatted with the date formatter from the plugin's date
                    // and time configuration.
                    sender.sendMessage(plugin.getMessages().getComponent("debug.your_invite_entry", "player", record.getInvitedName(), "date", record.getFormattedDate(plugin.getDateTimeFormatConfig().getDateFormatter())));
                }
            }
            sender.sendMessage(Component.empty());
        }
        
        // PlaceholderAPI integration
        sender.sendMessage(plugin.getMessages().getComponent("debug.section_placeholderapi"));
        // A non-null lookup only means PlaceholderAPI is installed. The enabled check below
        // prevents calling setPlaceholders while it is loaded but not enabled, and the N/A text is
        // shown in that case.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            sender.sendMessage(plugin.getMessages().getComponent("debug.papi_installed"));
            if (sender instanceof Player player) {
                sender.sendMessage(plugin.getMessages().getComponent("debug.papi_test_header"));
                boolean papiEnabled = plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
                String naStr = plugin.getMessages().get("general.na");
                // The two inviteme placeholders are resolved for the sending player, which shows
                // what PlaceholderAPI actually returns for them.
                String totalPh = papiEnabled ? PlaceholderAPI.setPlaceholders(player, "%inviteme_total_invites%") : naStr;
                String usedPh = papiEnabled ? PlaceholderAPI.setPlaceholders(player, "%inviteme_used_invites%") : naStr;
                
                sender.sendMessage(plugin.getMessages().getComponent("debug.papi_placeholder", "name", "%inviteme_total_invites%", "value", totalPh));
                sender.sendMessage(plugin.getMessages().getComponent("debug.papi_placeholder", "name", "%inviteme_used_invites%", "value", usedPh));
            }
        } else {
            sender.sendMessage(plugin.getMessages().getComponent("debug.papi_not_installed"));
        }
        sender.sendMessage(Component.empty());
        
        // Mutual Boost status
        sender.sendMessage(plugin.getMessages().getComponent("debug.section_boost"));
        MutualBoostManager boostManager = plugin.getBoostManager();
        // A null manager means boost support was never set up. Non-player senders see only the
        // global enabled state, because active boost and partner count are looked up by the
        // player's UUID.
        if (boostManager != null) {
            sender.sendMessage(plugin.getMessages().getComponent("debug.boost_status", "status", plugin.getMessages().get(boostManager.isEnabled() ? "general.enabled" : "general.disabled")));
            if (sender instanceof Player player) {
                boolean hasBoost = boostManager.hasActiveBoost(player.getUniqueId());
                int partners = boostManager.getBoostPartnerCount(player.getUniqueId());
                sender.sendMessage(plugin.getMessages().getComponent("debug.boost_active", "value", plugin.getMessages().get(hasBoost ? "general.yes" : "general.no")));
                sender.sendMessage(plugin.getMessages().getComponent("debug.boost_partners", "count", partners));
            }
        } else {
            sender.sendMessage(plugin.getMessages().getComponent("debug.boost_not_initialized"));
        }
        sender.sendMessage(Component.empty());
        
        // Database/File info
        sender.sendMessage(plugin.getMessages().getComponent("debug.section_data_file"));
        // The storage type defaults to sqlite and is lowercased, so a value such as MySQL still
        // matches the remote branch. Remote databases have no local file to report.
        String storageType = plugin.getConfig().getString("storage.type", "sqlite").toLowerCase();
        
        if (storageType.equals("mysql") || storageType.equals("postgresql")) {
            sender.sendMessage(plugin.getMessages().getComponent("debug.data_remote", "type", storageType.toUpperCase()));
        } else {
            // Every non-remote type other than json, including sqlite or an unrecognized value, is
            // mapped to invites.db in the plugin's data folder.
            String dataFileName = storageType.equals("json") ? "invites.json" : "invites.db";
            File dataFile = new File(plugin.getDataFolder(), dataFileName);
            sender.sendMessage(plugin.getMessages().getComponent("debug.data_location", "path", dataFile.getAbsolutePath()));
            sender.sendMessage(plugin.getMessages().getComponent("debug.data_exists", "value", plugin.getMessages().get(dataFile.exists() ? "general.yes" : "general.no")));
            
            if (dataFile.exists()) {
                // The byte length is shown in kilobytes with two decimals, so 2048 bytes becomes
                // 2.00. String.format uses the default locale, so the decimal separator can
                // differ.
                String sizeKb = String.format("%.2f", dataFile.length() / 1024.0);
                // The modification time is formatted in the JVM's default time zone, not with the
                // plugin's configured date formatter.
                String modDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(dataFile.lastModified()));
                sender.sendMessage(plugin.getMessages().getComponent("debug.data_size", "size", sizeKb));
                sender.sendMessage(plugin.getMessages().getComponent("debug.data_modified", "date", modDate));
            }
        }
        sender.sendMessage(Component.empty());
        
        // Whitelist Sync status
        sender.sendMessage(plugin.getMessages().getComponent("debug.section_whitelist_sync"));
        WhitelistSyncListener syncListener = plugin.getSyncListener();
        if (syncListener != null) {
            // A fresh whitelist snapshot is built on every run, so these counts reflect the
            // whitelist at the moment the command is used.
            WhitelistSyncListener.SyncStats stats = syncListener.getStats(syncListener.buildWhitelistSnapshot());
            sender.sendMessage(plugin.getMessages().getComponent("debug.sync_enabled"));
            sender.sendMessage(plugin.getMessages().getComponent("debug.total_whitelisted", "count", stats.totalWhitelisted()));
            sender.sendMessage(plugin.getMessages().getComponent("debug.total_tracked", "count", stats.totalInvites()));
            sender.sendMessage(plugin.getMessages().getComponent("debug.console_invites", "count", stats.consoleInvites()));
            
            // A positive missing count selects the warning message; zero selects the confirmation
            // variant, which still receives the count.
            if (stats.missingInvites() > 0) {
                sender.sendMessage(plugin.getMessages().getComponent("debug.missing_invites_warn", "count", stats.missingInvites()));
            } else {
                sender.sendMessage(plugin.getMessages().getComponent("debug.missing_invites_ok", "count", stats.missingInvites()));
            }
            // This shows the configured sync interval in minutes, not the time left until the next
            // run. Bukkit's getInt yields 0 when the key is absent.
            sender.sendMessage(plugin.getMessages().getComponent("debug.next_sync", "minutes", plugin.getConfig().getInt("whitelist-sync.sync-interval-minutes")));
        } else {
            // A null sync listener is reported as sync being disabled, and a hint line follows.
            sender.sendMessage(plugin.getMessages().getComponent("debug.sync_disabled_msg"));
            sender.sendMessage(plugin.getMessages().getComponent("debug.sync_disabled_hint"));
        }
        sender.sendMessage(Component.empty());
        
        sender.sendMessage(plugin.getMessages().getComponent("debug.footer"));
        sender.sendMessage(plugin.getMessages().getComponent("debug.footer_hint"));
        
        // The full report has been sent, so the command is marked as handled.
        return true;
    }
}
