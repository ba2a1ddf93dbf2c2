package com.fenretec.inviteme;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.fenretec.inviteme.config.DateTimeFormatConfig;
import com.fenretec.inviteme.integration.LuckPermsIntegration;
import com.fenretec.inviteme.models.InviteRecord;
import com.fenretec.inviteme.storage.ActionLogStorage;
import com.fenretec.inviteme.storage.InviteStorage;
import com.fenretec.inviteme.storage.PlayerStatsStorage;
import com.fenretec.inviteme.utils.ConsoleLogger;
import com.fenretec.inviteme.utils.Messages;
import com.fenretec.inviteme.utils.WebhookDispatcher;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Inviting, uninviting and expiring invites, name resolution, and the skull-profile
 * cache the GUI reads.
 *
 * <p>Storage calls block, so they run in async tasks; the whitelist and messages to
 * players are handled back on the main thread.</p>
 */
public class InviteService {

    /** Name and UUID under which the console invites and the plugin itself acts. */
    private static final String CONSOLE_NAME = "Console";
    private static final UUID   CONSOLE_UUID = new UUID(0, 0);

    private final InviteMe              plugin;
    private final InviteStorage         inviteData;
    private final ActionLogStorage      actionLog;
    private final PlayerStatsStorage    playerStats;
    private final WebhookDispatcher     webhookDispatcher;
    private final Messages              messages;
    private final DateTimeFormatConfig  dateTimeFormatConfig;
    private final ConsoleLogger         consoleLogger;
    private final InviteLimitService    limitService;

    /** Resolved skull profiles of offline players, by UUID. */
    private final Map<UUID, PlayerProfile> skullProfiles = new ConcurrentHashMap<>();

    /** A player a name stands for. */
    private record Target(UUID uuid, String name) {}

    /**
     * Wires the service to the current storage backends. LuckPerms is reached through
     * {@link InviteMe#getLuckPermsIntegration()} when {@link InviteMe#isLuckPermsEnabled()}.
     */
    public InviteService(InviteMe plugin, InviteStorage inviteData, ActionLogStorage actionLog,
                         PlayerStatsStorage playerStats, WebhookDispatcher webhookDispatcher,
                         Messages messages, DateTimeFormatConfig dateTimeFormatConfig,
                         ConsoleLogger consoleLogger, LuckPermsIntegration luckPermsIntegration,
                         InviteLimitService limitService) {
        this.plugin               = plugin;
        this.inviteData           = inviteData;
        this.actionLog            = actionLog;
        this.playerStats          = playerStats;
        this.webhookDispatcher    = webhookDispatcher;
        this.messages             = messages;
        this.dateTimeFormatConfig = dateTimeFormatConfig;
        this.consoleLogger        = consoleLogger;
        this.limitService         = limitService;
    }

    // ── Invite ────────────────────────────────────────────────────────────────

    /** Invites a player on behalf of the sender (a player, or the console). */
    public void invitePlayer(String playerName, CommandSender sender, Long expiresAt) {
        invitePlayer(playerName, sender, expiresAt, null);
    }

    /**
     * Invites a player on behalf of the sender and reports the outcome on the main thread.
     *
     * @param expiresAt      expiry in epoch seconds, or {@code null} for a permanent invite
     * @param resultCallback told {@code true} when the invite was stored (may be null)
     */
    public void invitePlayer(String playerName, CommandSender sender, Long expiresAt,
                             @Nullable Consumer<Boolean> resultCallback) {
        Player inviter     = sender instanceof Player p ? p : null;
        UUID inviterUuid   = inviter != null ? inviter.getUniqueId() : CONSOLE_UUID;
        String inviterName = inviter != null ? inviter.getName() : CONSOLE_NAME;
        boolean unlimited  = inviter == null || limitService.hasUnlimitedInvites(inviter);

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Target target = resolve(playerName);
            Component refusal = null;
            if (target == null) {
                refusal = messages.getComponent("invite.not_found", "player", playerName);
            } else if (target.uuid().equals(inviterUuid)) {
                refusal = messages.getComponent("invite.self");
            } else if (inviteData.wasInvited(target.uuid())) {
                refusal = messages.getComponent("invite.already_invited", "player", target.name());
            } else if (!unlimited) {
                int limit = limitService.getCustomInviteLimit(inviter);
                if (inviteData.getInviteCount(inviterUuid) >= limit) {
                    refusal = messages.getComponent("invite.limit_reached", "limit", limit);
                }
            }
            if (refusal != null) {
                Component message = refusal;
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(message);
                    if (resultCallback != null) resultCallback.accept(false);
                });
                return;
            }

            int depth = inviter != null ? inviteData.getInviteDepth(inviterUuid) + 1 : 0;
            inviteData.addInvite(inviterUuid, inviterName, target.uuid(), target.name(), expiresAt, depth);
            if (plugin.isLuckPermsEnabled()) plugin.getLuckPermsIntegration().addDefaultGroup(target.uuid());
            actionLog.logAction("INVITE", inviterName, inviterUuid.toString(),
                    target.name(), target.uuid().toString(), null);
            webhookDispatcher.dispatch("invite", target.name(), target.uuid().toString(),
                    inviterName, inviterUuid.toString(), null);

            Component done = expiresAt == null
                    ? messages.getComponent("invite.success", "player", target.name())
                    : messages.getComponent("invite.success_temp", "player", target.name(),
                            "expires", dateTimeFormatConfig.formatExpiry(expiresAt));
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!plugin.isPluginAccessMode()) Bukkit.getOfflinePlayer(target.uuid()).setWhitelisted(true);
                sender.sendMessage(done);
                if (resultCallback != null) resultCallback.accept(true);
            });
        });
    }

    // ── Uninvite & expiry ─────────────────────────────────────────────────────

    /**
     * Removes a player's invite and what it granted (whitelist entry, LuckPerms group,
     * favourites). Only for {@code invite.admin} or the console.
     *
     * @param reason logged with the removal and sent to the webhook (may be null)
     */
    public void uninvitePlayer(String playerName, CommandSender sender, String reason) {
        if (sender instanceof Player && !sender.hasPermission("invite.admin")) {
            sender.sendMessage(messages.getComponent("general.no_permission"));
            return;
        }
        String actorName = sender instanceof Player ? sender.getName() : CONSOLE_NAME;
        UUID actorUuid   = sender instanceof Player p ? p.getUniqueId() : CONSOLE_UUID;

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Target target = resolve(playerName);
            if (target == null) {
                tell(sender, messages.getComponent("invite.not_found", "player", playerName));
                return;
            }
            if (!inviteData.wasInvited(target.uuid())) {
                tell(sender, messages.getComponent("invite.not_invited", "player", target.name()));
                return;
            }
            unwhitelistThen(target.uuid(), () -> {
                inviteData.removeInvite(target.uuid());
                revokeAccess(target.uuid());
                actionLog.logAction("UNINVITE", actorName, actorUuid.toString(),
                        target.name(), target.uuid().toString(), reason);
                webhookDispatcher.dispatch("uninvite", target.name(), target.uuid().toString(),
                        actorName, actorUuid.toString(), reason);
                tell(sender, messages.getComponent("invite.removed", "player", target.name()));
            });
        });
    }

    /**
     * Removes every expired invite like an uninvite and tells each inviter who is online.
     * Blocks on storage: call it off the main thread.
     */
    public void runExpiryCheck() {
        for (InviteRecord record : inviteData.getExpiredInvites()) {
            UUID uuid = UUID.fromString(record.getInvitedUuid());
            unwhitelistThen(uuid, () -> {
                if (!inviteData.removeInvite(uuid)) return; // a concurrent check got it first
                revokeAccess(uuid);
                actionLog.logAction("EXPIRE", CONSOLE_NAME, CONSOLE_UUID.toString(),
                        record.getInvitedName(), record.getInvitedUuid(), null);
                webhookDispatcher.dispatch("expire", record.getInvitedName(), record.getInvitedUuid(),
                        CONSOLE_NAME, CONSOLE_UUID.toString(), null);
                consoleLogger.info(messages.get("console.invite_expired",
                        "player", record.getInvitedName(), "inviter", record.getInviterName()));

                if (record.isInviterPlayer()) {
                    UUID inviterUuid = UUID.fromString(record.getInviterUuid());
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        Player inviter = Bukkit.getPlayer(inviterUuid);
                        if (inviter != null) {
                            inviter.sendMessage(messages.getComponent("invite.expired_notify",
                                    "player", record.getInvitedName()));
                        }
                    });
                }
            });
        }
    }

    /**
     * Takes the player off the whitelist (native mode) on the main thread, then runs {@code removal}
     * async: a whitelist sync in between would otherwise register the still-whitelisted player again.
     */
    private void unwhitelistThen(UUID uuid, Runnable removal) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!plugin.isPluginAccessMode()) Bukkit.getOfflinePlayer(uuid).setWhitelisted(false);
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, removal);
        });
    }

    /** Drops the favourites and LuckPerms group of a removed invite. */
    private void revokeAccess(UUID uuid) {
        playerStats.removeFavoriteForAll(uuid);
        if (plugin.isLuckPermsEnabled()) plugin.getLuckPermsIntegration().removeDefaultGroup(uuid);
    }

    private void tell(CommandSender sender, Component message) {
        plugin.getServer().getScheduler().runTask(plugin, () -> sender.sendMessage(message));
    }

    // ── Name resolution ───────────────────────────────────────────────────────

    /** The UUID a name stands for, or {@code null} when it does not resolve. May block. */
    public UUID resolveUUID(String playerName) {
        Target target = resolve(playerName);
        return target != null ? target.uuid() : null;
    }

    /** An online player, else a player the server knows, else a completed profile; null when none. */
    private Target resolve(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return new Target(online.getUniqueId(), online.getName());
        OfflinePlayer known = Bukkit.getOfflinePlayerIfCached(name);
        if (known != null) return new Target(known.getUniqueId(), known.getName());
        PlayerProfile profile = Bukkit.createProfile(name);
        return profile.complete() ? new Target(profile.getId(), profile.getName()) : null;
    }

    // ── Skull profiles ────────────────────────────────────────────────────────

    /** The resolved skull profile of a player, or {@code null} when not cached yet. */
    @Nullable
    public PlayerProfile getCachedSkullProfile(UUID targetUuid) {
        return skullProfiles.get(targetUuid);
    }

    /** Remembers a resolved skull profile. */
    public void cacheSkullProfile(UUID targetUuid, PlayerProfile profile) {
        skullProfiles.put(targetUuid, profile);
    }

    /**
     * Resolves the skull profiles of all invited players not cached yet, in an async task.
     *
     * @param onQueued told how many profiles were queued (0 when all are cached), before they resolve
     */
    public void warmProfileCache(Consumer<Integer> onQueued) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Map<UUID, String> missing = new LinkedHashMap<>();
            for (List<InviteRecord> records : inviteData.getAllInvites().values()) {
                for (InviteRecord record : records) {
                    UUID uuid = UUID.fromString(record.getInvitedUuid());
                    if (!skullProfiles.containsKey(uuid)) missing.put(uuid, record.getInvitedName());
                }
            }
            onQueued.accept(missing.size());

            missing.forEach((uuid, name) -> {
                try {
                    cacheSkullProfile(uuid, Bukkit.createProfile(uuid, name)
                            .update().get(5, TimeUnit.SECONDS));
                } catch (Exception ignored) {}
            });
        });
    }
}
