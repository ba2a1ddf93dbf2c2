/*
 * Gates logins in plugin access mode. Before a player joins, operators and players granted
 * invite.admin through LuckPerms are let in. Everyone else is refused unless they have an invite
 * record that has not expired. The mode is cached and is only re-read when reload is called.
 */
package com.fenretec.inviteme.listeners;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.models.InviteRecord;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class PluginAccessListener implements Listener {

    private final InviteMe plugin;
    /**
     * Holds the mode read at construction or at the last reload, so a config change has no effect
     * until reload runs.
     */
    private boolean pluginMode;

    public PluginAccessListener(InviteMe plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        pluginMode = plugin.isPluginAccessMode();
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (!pluginMode) return;

        UUID uuid = event.getUniqueId();

        // OPs bypass
        if (plugin.getServer().getOfflinePlayer(uuid).isOp()) return;

        // LuckPerms bypass
        if (plugin.isLuckPermsEnabled() && plugin.getLuckPermsIntegration().hasPermission(uuid, "invite.admin")) {
            return;
        }

        Optional<InviteRecord> record = plugin.getInviteData().getInviterRecord(uuid);
        // A missing record and an expired record are treated the same way: both refuse the login
        // with the whitelist kick result.
        if (record.isEmpty() || record.get().isExpired()) {
            event.disallow(
                    AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST,
                    plugin.getMessages().getComponent("access.denied")
            );
        }
    }
}
