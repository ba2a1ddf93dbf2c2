package com.fenretec.inviteme.integration;

import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Bridge to the LuckPerms API, found in Bukkit's services manager.
 *
 * <p>Reads invite limits ({@code invite.limit.<n>}), primary groups and permissions of
 * online and offline users, and gives or takes the configured default group of invited
 * players. Callers check {@link #isAvailable()} (through {@code InviteMe.isLuckPermsEnabled()})
 * before using the rest.</p>
 */
public class LuckPermsIntegration {

    private static final String LIMIT_PREFIX = "invite.limit.";

    private final Logger logger;
    private String defaultGroup;
    private LuckPerms luckPerms;

    /** Looks LuckPerms up; {@code defaultGroup} is the group invited players get. */
    public LuckPermsIntegration(Logger logger, String defaultGroup) {
        this.logger = logger;
        reload(defaultGroup);
    }

    /** Takes the new default group and looks LuckPerms up again. */
    public void reload(String defaultGroup) {
        this.defaultGroup = defaultGroup;
        try {
            RegisteredServiceProvider<LuckPerms> provider =
                    Bukkit.getServicesManager().getRegistration(LuckPerms.class);
            luckPerms = provider == null ? null : provider.getProvider();
        } catch (NoClassDefFoundError e) {
            // LuckPerms is not installed, so its API classes are absent.
            luckPerms = null;
        }
    }

    /** Whether LuckPerms was found in the services manager. */
    public boolean isAvailable() {
        return luckPerms != null;
    }

    // ── Queries ─────────────────────────────────────────────────────────────

    /** The highest {@code invite.limit.<n>} the user has (own or inherited), else {@code fallback}. */
    public int getCustomInviteLimit(UUID uuid, int fallback) {
        int limit = -1;
        Map<String, Boolean> permissions = user(uuid).getCachedData().getPermissionData().getPermissionMap();
        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
            if (!entry.getValue() || !entry.getKey().startsWith(LIMIT_PREFIX)) continue;
            try {
                limit = Math.max(limit, Integer.parseInt(entry.getKey().substring(LIMIT_PREFIX.length())));
            } catch (NumberFormatException ignored) {
                // invite.limit.<not a number> is not a limit
            }
        }
        return limit >= 0 ? limit : fallback;
    }

    /** The user's primary group. */
    public String getPrimaryGroup(UUID uuid) {
        return user(uuid).getPrimaryGroup();
    }

    /** Whether the user has the node in LuckPerms; loads offline users (e.g. at pre-login). */
    public boolean hasPermission(UUID uuid, String node) {
        return user(uuid).getCachedData().getPermissionData().checkPermission(node).asBoolean();
    }

    // ── Default group ───────────────────────────────────────────────────────

    /** Makes the user inherit the default group and saves the user. */
    public void addDefaultGroup(UUID uuid) {
        modifyDefaultGroup(uuid, "add", (user, node) -> user.data().add(node));
    }

    /** Removes the default group from the user's parents and saves the user. */
    public void removeDefaultGroup(UUID uuid) {
        modifyDefaultGroup(uuid, "remove", (user, node) -> user.data().remove(node));
    }

    /** Applies {@code change} with the default group's inheritance node and saves the user; a failure is logged. */
    private void modifyDefaultGroup(UUID uuid, String action, BiConsumer<User, Node> change) {
        Node node = luckPerms.getNodeBuilderRegistry().forInheritance().group(defaultGroup).build();
        luckPerms.getUserManager().modifyUser(uuid, user -> change.accept(user, node))
                .exceptionally(e -> {
                    logger.log(Level.WARNING, "Failed to " + action + " LuckPerms group " + defaultGroup + " for " + uuid, e);
                    return null;
                });
    }

    /** The loaded user (online players), else the user loaded from LuckPerms' storage. */
    private User user(UUID uuid) {
        UserManager users = luckPerms.getUserManager();
        User user = users.getUser(uuid);
        return user != null ? user : users.loadUser(uuid).join();
    }
}
