/*
 * Works out how many invites a player may send. The base limit is a positive per-player LuckPerms
 * value, else the configured limit for the player's primary group, else the default maxInvites.
 * Plugin-XP bonus slots are added to whichever base is chosen. XP settings are read from config
 * once, in the constructor. hasUnlimitedInvites checks admin permission or op on its own;
 * getCustomInviteLimit does not consult it.
 */
package com.fenretec.inviteme;

import com.fenretec.inviteme.integration.LuckPermsIntegration;
import com.fenretec.inviteme.storage.PlayerStatsStorage;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class InviteLimitService {
    private final InviteMe plugin;
    private final PlayerStatsStorage playerStats;
    private final int maxInvites;
    private final Map<String, Integer> groupInviteLimits;

    private final boolean xpSlotsEnabled;
    private final int invitesPerLevel;
    /**
     * Keyed by level, so the map iterates in ascending level order; getNextPluginXpThreshold
     * relies on that order.
     */
    private final TreeMap<Integer, Long> xpThresholds;

    public InviteLimitService(InviteMe plugin, PlayerStatsStorage playerStats, int maxInvites,
                              Map<String, Integer> groupInviteLimits) {
        this.plugin = plugin;
        this.playerStats = playerStats;
        this.maxInvites = maxInvites;
        this.groupInviteLimits = groupInviteLimits;

        this.xpSlotsEnabled = plugin.getConfig().getBoolean("plugin-xp-slots.enabled", false);
        this.invitesPerLevel = plugin.getConfig().getInt("plugin-xp-slots.invites-per-level", 1);
        this.xpThresholds = parseXpThresholds(plugin.getConfig().getConfigurationSection("plugin-xp-slots.levels"));
    }

    private static TreeMap<Integer, Long> parseXpThresholds(ConfigurationSection levels) {
        TreeMap<Integer, Long> map = new TreeMap<>();
        if (levels == null) return map;
        for (String key : levels.getKeys(false)) {
            try {
                map.put(Integer.parseInt(key), levels.getLong(key));
            } catch (NumberFormatException ignored) {
                // non-numeric level keys are skipped
            }
        }
        return map;
    }

    public int getCustomInviteLimit(Player player) {
        if (plugin.isLuckPermsEnabled()) {
            LuckPermsIntegration lp = plugin.getLuckPermsIntegration();
            int permLimit = lp.getCustomInviteLimit(player.getUniqueId(), -1);
            // The -1 default marks an unset value, so a zero or negative permission value falls
            // through to the group limit.
            if (permLimit > 0) {
                return permLimit + getPluginXpBonusSlots(player.getUniqueId());
            }

            if (!groupInviteLimits.isEmpty()) {
                String primaryGroup = lp.getPrimaryGroup(player.getUniqueId());
                if (primaryGroup != null) {
                    // The group name is lowercased before lookup, so keys in groupInviteLimits
                    // must be lowercase to match.
                    Integer groupLimit = groupInviteLimits.get(primaryGroup.toLowerCase());
                    if (groupLimit != null) {
                        return groupLimit + getPluginXpBonusSlots(player.getUniqueId());
                    }
                }
            }
        }
        return maxInvites + getPluginXpBonusSlots(player.getUniqueId());
    }

    public boolean hasUnlimitedInvites(Player player) {
        return player.hasPermission("invite.admin") || player.isOp();
    }

    public int getPluginXpLevel(long pluginXp) {
        int maxLevel = 0;
        for (var entry : xpThresholds.entrySet()) {
            // Every entry is checked without stopping early because thresholds need not rise with
            // level. With thresholds {1:100, 2:500, 3:300} and 350 XP, the result is level 3.
            if (pluginXp >= entry.getValue() && entry.getKey() > maxLevel) {
                maxLevel = entry.getKey();
            }
        }
        return maxLevel;
    }

    // Returns -1 when there is no higher level configured
    public long getNextPluginXpThreshold(long pluginXp) {
        int currentLevel = getPluginXpLevel(pluginXp);
        for (var entry : xpThresholds.entrySet()) {
            // Returns the threshold of the first configured level above the current one. With
            // {1:100, 2:500} and 150 XP, the level is 1, so 500 is returned.
            if (entry.getKey() > currentLevel) {
                return entry.getValue();
            }
        }
        return -1;
    }

    public int getPluginXpBonusSlots(UUID uuid) {
        if (!xpSlotsEnabled) return 0;
        long xp = playerStats.getStats(uuid).getPluginXp();
        // For example, level 3 with invitesPerLevel 2 yields 6 bonus slots.
        return getPluginXpLevel(xp) * invitesPerLevel;
    }
}
