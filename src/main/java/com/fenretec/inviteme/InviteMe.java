package com.fenretec.inviteme;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.fenretec.inviteme.commands.ImCommand;
import com.fenretec.inviteme.commands.InviteCommand;
import com.fenretec.inviteme.commands.completers.ImTabCompleter;
import com.fenretec.inviteme.commands.completers.InviteTabCompleter;
import com.fenretec.inviteme.config.DateTimeFormatConfig;
import com.fenretec.inviteme.database.HikariConnectionPool;
import com.fenretec.inviteme.database.SqlDialect;
import com.fenretec.inviteme.gui.GUIListener;
import com.fenretec.inviteme.integration.LuckPermsIntegration;
import com.fenretec.inviteme.listeners.PlayerJoinListener;
import com.fenretec.inviteme.listeners.PluginAccessListener;
import com.fenretec.inviteme.listeners.WhitelistSyncListener;
import com.fenretec.inviteme.storage.ActionLogStorage;
import com.fenretec.inviteme.storage.InviteStorage;
import com.fenretec.inviteme.storage.PlayerPairStatsStorage;
import com.fenretec.inviteme.storage.PlayerStatsStorage;
import com.fenretec.inviteme.storage.StorageFactory;
import com.fenretec.inviteme.utils.BackgroundSummary;
import com.fenretec.inviteme.utils.ConsoleLogger;
import com.fenretec.inviteme.utils.Messages;
import com.fenretec.inviteme.utils.MetricsManager;
import com.fenretec.inviteme.utils.MutualBoostManager;
import com.fenretec.inviteme.utils.StartupReport;
import com.fenretec.inviteme.utils.VersionChecker;
import com.fenretec.inviteme.utils.WebhookDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * InviteMe — entry point and composition root.
 *
 * <p>This class wires the storage, service and scheduler objects together,
 * registers listeners, sets up integrations and owns the startup lifecycle
 * (including reload). Domain logic lives in the service classes, scheduled
 * tasks in {@link TaskScheduler} and persistence in the storage package.</p>
 *
 * <p>The public methods are thin delegates so every other class (listeners,
 * commands, GUI, tasks, the PlaceholderAPI expansion) can keep calling the
 * plugin object it already knows about.</p>
 */
public class InviteMe extends JavaPlugin {

    // ── Storage ───────────────────────────────────────────────────────────────
    private StorageFactory           storageFactory;
    private InviteStorage            inviteData;
    private ActionLogStorage         actionLog;
    private PlayerStatsStorage       playerStats;
    private PlayerPairStatsStorage   pairStats;
    private HikariConnectionPool     hikariPool;

    // ── Services ──────────────────────────────────────────────────────────────
    private InviteLimitService       limitService;
    private InviteService            inviteService;
    private MutualBoostManager       boostManager;
    private TaskScheduler            taskScheduler;

    // ── Integrations & utilities ──────────────────────────────────────────────
    private LuckPermsIntegration     luckPermsIntegration;
    private boolean                  luckPermsEnabled;
    private String                   defaultGroup;
    private Messages                 messages;
    private DateTimeFormatConfig     dateTimeFormatConfig;
    private ConsoleLogger            consoleLogger;
    private WebhookDispatcher        webhookDispatcher;

    // ── State ─────────────────────────────────────────────────────────────────
    private int                      maxInvites;
    private Map<String, Integer>     groupInviteLimits = new HashMap<>();

    /** Whether this server runs in plugin access-control mode (read from config on enable and reload). */
    private boolean                  pluginAccessMode;

    /** Patch record for config.yml if keys were backfilled at startup (null = no patch). */
    private StartupReport.Patch      configPatch;
    /** Result of the cross-backend auto-migration run at enable (null after a reload). */
    private StorageFactory.AutoMigration autoMigration;

    private StartupReport.PapiState  papiState = StartupReport.PapiState.NOT_INSTALLED;
    private String                   papiError;
    private boolean                  metricsStarted;

    // ── Sync ──────────────────────────────────────────────────────────────────
    private WhitelistSyncListener    syncListener;
    private PlayerJoinListener       joinListener;
    private PluginAccessListener     accessListener;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onEnable() {
        // Fails fast before the config is written or any storage opens. onDisable still runs after
        // disablePlugin, which is why every field there is null-checked.
        if (!isPaperServer()) {
            getLogger().severe("════════════════════════════════════════════════════════════");
            getLogger().severe("  InviteMe requires Paper (or a Paper fork like Purpur).");
            getLogger().severe("  Spigot and CraftBukkit are NOT supported.");
            getLogger().severe("  Download Paper at: https://papermc.io/downloads/paper");
            getLogger().severe("════════════════════════════════════════════════════════════");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // The order matters: write the default file if absent, backfill missing keys, and only
        // then read values into fields, so loadConfiguration sees the patched config.
        saveDefaultConfig();
        patchMissingConfigKeys();
        loadConfiguration();

        // Storage backends — closed in onDisable(), rebuilt in reloadConfiguration().
        storageFactory = new StorageFactory(this);
        // Only "mysql" and "postgresql" (any case) get a connection pool. Any other value leaves
        // hikariPool null, and the storage builders receive null.
        String storageType = getConfig().getString("storage.type", "sqlite").toLowerCase();
        if (storageType.equals("mysql") || storageType.equals("postgresql")) {
            hikariPool = storageFactory.buildHikariPool(SqlDialect.from(storageType));
        }
        inviteData = storageFactory.buildInviteStorage(hikariPool);
        inviteData.load();
        actionLog = storageFactory.buildActionLog(hikariPool);
        actionLog.load();
        playerStats = storageFactory.buildPlayerStats(hikariPool);
        playerStats.load();
        pairStats = storageFactory.buildPairStats(hikariPool);
        pairStats.load();
        // Runs only after all four backends have loaded, because it migrates into exactly these
        // instances. The result feeds the startup report.
        autoMigration = storageFactory.performAutoMigrationIfNeeded(inviteData, actionLog, playerStats, pairStats);
        // Needs luckPermsEnabled and defaultGroup from loadConfiguration. It must also run before
        // InviteService is built, because the integration is injected there.
        initializeLuckPerms();

        // Services — wired to the storage backends above; rebuilt in reloadConfiguration().
        webhookDispatcher = new WebhookDispatcher(this);
        // Built before InviteService, which takes it as a dependency.
        limitService      = new InviteLimitService(this, playerStats, maxInvites, groupInviteLimits);
        inviteService     = new InviteService(this, inviteData, actionLog, playerStats,
                webhookDispatcher, messages, dateTimeFormatConfig, consoleLogger,
                luckPermsIntegration, limitService);
        boostManager      = new MutualBoostManager(this, inviteData, playerStats, pairStats);
        taskScheduler     = new TaskScheduler(this, inviteService, playerStats, pairStats,
                inviteData, actionLog, webhookDispatcher, messages, consoleLogger);
        taskScheduler.startAll();

        // Listeners.
        if (!pluginAccessMode && getConfig().getBoolean("whitelist-sync.enabled", true)) {
            syncListener = new WhitelistSyncListener(this);
            getServer().getPluginManager().registerEvents(syncListener, this);
        }
        joinListener   = new PlayerJoinListener(this);
        accessListener = new PluginAccessListener(this);
        getServer().getPluginManager().registerEvents(joinListener, this);
        getServer().getPluginManager().registerEvents(new GUIListener(this), this);
        getServer().getPluginManager().registerEvents(accessListener, this);

        registerCommands();
        registerPlaceholderAPIExpansion();

        // Records the config flag itself, so the report shows metrics as on whenever the flag was
        // true.
        metricsStarted = getConfig().getBoolean("metrics.enabled", true);
        if (metricsStarted) new MetricsManager(this);

        // A null sender selects the startup layout with header and banner rather than the reload
        // layout.
        printStartupReport(null);

        // Optional background checks are launched only after the startup
        // report is already visible; the collector updates the block later on.
        BackgroundSummary background = startBackgroundSummary();

        // Seed the synced whitelist one second after enable.
        if (syncListener != null) {
            // A local copy, so the delayed task uses this listener even if the field is later
            // replaced or cleared. 20 ticks is one second at the normal 20 ticks per second.
            WhitelistSyncListener initialSync = syncListener;
            getServer().getScheduler().runTaskLater(this, () ->
                    initialSync.forceSyncNow(r ->
                            background.syncDone(r.added(), r.removed())), 20L);
        }
    }

    @Override
    public void onDisable() {
        // The scheduler stops first so no scheduled task runs against storage that is being closed
        // below.
        if (taskScheduler  != null) taskScheduler.stopAll();
        if (playerStats    != null) playerStats.close();
        if (pairStats      != null) pairStats.close();
        if (hikariPool     != null) hikariPool.close();
        if (actionLog      != null) actionLog.close();
        if (inviteData     != null) inviteData.close();
        if (boostManager   != null) boostManager.stop();
        if (syncListener   != null) syncListener.stop();
        // messages is null when enable stopped at the Paper gate, so nothing is printed then.
        if (messages       != null) getLogger().info(messages.get("console.disabled"));
    }

    /**
     * Returns {@code true} if the running server is Paper (or a Paper fork).
     * Paper's {@code io.papermc.paper.ServerBuildInfo} class is absent on Spigot /
     * CraftBukkit, making it a fast and reliable compatibility gate.
     */
    private static boolean isPaperServer() {
        try {
            // Only checks that the class exists; nothing is instantiated.
            Class.forName("io.papermc.paper.ServerBuildInfo");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // ── Reload ────────────────────────────────────────────────────────────────

    /** Convenience overload for callers that don't care who triggered the reload. */
    public void reloadConfiguration() {
        // "CONSOLE" is what the reload report shows as the sender.
        reloadConfiguration("CONSOLE");
    }

    /**
     * Reload the plugin without restarting the server.
     *
     * <p>Handles the case where the user switches {@code storage.type}
     * (e.g. {@code sqlite → mysql}) between invocations: the old storage
     * backends are closed, a new {@link HikariConnectionPool} is
     * built if needed, and fresh backends are loaded from the correct source.</p>
     */
    public void reloadConfiguration(String requestedBy) {
        // ── Phase 1: config patch + read ──────────────────────────────────────
        reloadConfig();
        // reloadConfig replaces the in-memory config, so defaults must be attached and backfilled
        // again before fields are re-read.
        patchMissingConfigKeys();
        loadConfiguration();

        // ── Phase 2: tear down services that hold backend references ──────────
        if (boostManager != null) { boostManager.stop(); boostManager = null; }

        // ── Phase 3: close storage backends, then the pool they write through ─
        inviteData.close();
        if (playerStats != null) playerStats.close();
        if (pairStats != null) pairStats.close();
        if (actionLog != null) actionLog.close();

        // Read after reloadConfig, so a changed storage.type takes effect here.
        String newType = getConfig().getString("storage.type", "sqlite").toLowerCase();
        // The old pool is always closed after its backends, even when the type is unchanged. Phase
        // 4 then builds a fresh pool.
        if (hikariPool != null) {
            hikariPool.close();
            hikariPool = null;
        }

        // ── Phase 4: rebuild backends (injecting the pool when required) ──────
        if (newType.equals("mysql") || newType.equals("postgresql")) {
            hikariPool = storageFactory.buildHikariPool(SqlDialect.from(newType));
        }

        inviteData = storageFactory.buildInviteStorage(hikariPool);
        inviteData.load();

        playerStats = storageFactory.buildPlayerStats(hikariPool);
        playerStats.load();

        pairStats = storageFactory.buildPairStats(hikariPool);
        pairStats.load();

        actionLog = storageFactory.buildActionLog(hikariPool);
        actionLog.load();

        // ── Phase 5: LuckPermsIntegration ────────────────────────────────────────
        if (getConfig().getBoolean("luckperms.enabled", true)) {
            if (luckPermsIntegration == null) {
                luckPermsIntegration = new LuckPermsIntegration(getLogger(), defaultGroup);
            } else {
                luckPermsIntegration.reload(defaultGroup);
            }
            luckPermsEnabled = luckPermsIntegration.isAvailable();
        } else {
            luckPermsEnabled = false;
        }

        // ── Phase 6: rebuild the services wired to the new backends ───────────
        limitService  = new InviteLimitService(this, playerStats, maxInvites, groupInviteLimits);
        inviteService = new InviteService(this, inviteData, actionLog, playerStats,
                webhookDispatcher, messages, dateTimeFormatConfig, consoleLogger,
                luckPermsIntegration, limitService);
        boostManager  = new MutualBoostManager(this, inviteData, playerStats, pairStats);

        // ── Phase 7: restart the scheduled tasks against the fresh services ───
        if (taskScheduler != null) taskScheduler.stopAll();
        taskScheduler = new TaskScheduler(this, inviteService, playerStats, pairStats,
                inviteData, actionLog, webhookDispatcher, messages, consoleLogger);
        taskScheduler.startAll();

        // ── Phase 8: reload listeners / integrations that read config ─────────
        if (joinListener != null) joinListener.reload();
        if (accessListener != null) accessListener.reload();
        // Sync is created and registered only if it did not exist yet. When it is no longer wanted
        // it is stopped and the field cleared, so the report and callers see it as off.
        if (!pluginAccessMode && getConfig().getBoolean("whitelist-sync.enabled", true)) {
            if (syncListener == null) {
                syncListener = new WhitelistSyncListener(this);
                getServer().getPluginManager().registerEvents(syncListener, this);
            }
        } else if (syncListener != null) {
            syncListener.stop(); syncListener = null;
        }

        // ── Phase 9: reload feedback + background checks ───────────────────────
        autoMigration = null;          // a reload never re-runs auto-migration
        printStartupReport(requestedBy);
        BackgroundSummary background = startBackgroundSummary();

        // Reload the whitelist sync; its callback updates the "Synced" segment
        // of the report block that is already on screen.
        if (syncListener != null) {
            // Unlike onEnable, the sync is triggered at once through reload, not after a
            // one-second delay.
            syncListener.reload(r -> background.syncDone(r.added(), r.removed()));
        }
    }

    private BackgroundSummary startBackgroundSummary() {
        // The flags tell the summary which results to wait for: a sync result only when the
        // listener exists, a version result only when checking is not DISABLED.
        BackgroundSummary summary = new BackgroundSummary(messages, consoleLogger,
                syncListener != null, getUpdateStatus().state() != VersionChecker.State.DISABLED);
        taskScheduler.onFirstUpdateCheck(summary::versionChecked);
        inviteService.warmProfileCache(summary::skinsQueued);
        // 600 ticks is 30 seconds at 20 ticks per second. After that the summary's timeout handler
        // runs whether or not every check has answered.
        getServer().getScheduler().runTaskLaterAsynchronously(this, summary::timeout, 600L);
        return summary;
    }

    // ── Delegates (public API preserved for every other component) ─────────────

    public void invitePlayer(String playerName, CommandSender invokerSender, Long expiresAt) {
        // Every delegate reads the service field at call time, so callers always reach the
        // instances rebuilt by the latest reload.
        inviteService.invitePlayer(playerName, invokerSender, expiresAt);
    }

    public void invitePlayer(String playerName, CommandSender invokerSender, Long expiresAt,
                             Consumer<Boolean> resultCallback) {
        inviteService.invitePlayer(playerName, invokerSender, expiresAt, resultCallback);
    }

    public void uninvitePlayer(String playerName, CommandSender invokerSender, String reason) {
        inviteService.uninvitePlayer(playerName, invokerSender, reason);
    }

    public void runExpiryCheck() {
        inviteService.runExpiryCheck();
    }

    public UUID resolveUUID(String playerName) {
        return inviteService.resolveUUID(playerName);
    }

    @Nullable
    public PlayerProfile getCachedSkullProfile(UUID targetUuid) {
        return inviteService.getCachedSkullProfile(targetUuid);
    }

    public void cacheSkullProfile(UUID targetUuid, PlayerProfile profile) {
        inviteService.cacheSkullProfile(targetUuid, profile);
    }

    public int getCustomInviteLimit(Player player) {
        return limitService.getCustomInviteLimit(player);
    }

    public boolean hasUnlimitedInvites(Player player) {
        return limitService.hasUnlimitedInvites(player);
    }

    public int getPluginXpLevel(long totalXpEarned) {
        return limitService.getPluginXpLevel(totalXpEarned);
    }

    public long getNextPluginXpThreshold(long totalXpEarned) {
        return limitService.getNextPluginXpThreshold(totalXpEarned);
    }

    public int getPluginXpBonusSlots(UUID referrerUuid) {
        return limitService.getPluginXpBonusSlots(referrerUuid);
    }

    /**
     * Returns a new pool from the factory. It is not stored in hikariPool, so onDisable and reload
     * never close it.
     */
    public HikariConnectionPool buildHikariPool(SqlDialect dialect) {
        return storageFactory.buildHikariPool(dialect);
    }

    public void performAutoMigrationIfNeeded() {
        // The result is discarded and autoMigration is left unchanged, so the startup report is
        // not affected.
        storageFactory.performAutoMigrationIfNeeded(inviteData, actionLog, playerStats, pairStats);
    }

    public int migrateFromSqlite() {
        return storageFactory.migrateFromSqlite(inviteData, actionLog, playerStats, pairStats);
    }

    // ── Accessors used by GUI / commands / admin UI ────────────────────────────

    public Messages getMessages() { return messages; }
    public DateTimeFormatConfig getDateTimeFormatConfig() { return dateTimeFormatConfig; }
    public InviteStorage getInviteData() { return inviteData; }
    public ActionLogStorage getActionLog() { return actionLog; }
    public PlayerStatsStorage getPlayerStats() { return playerStats; }
    public PlayerPairStatsStorage getPairStats() { return pairStats; }
    public int getMaxInvites() { return maxInvites; }
    public boolean isPluginAccessMode() { return pluginAccessMode; }
    /**
     * True only when the flag is set, an instance exists and it still reports itself available.
     */
    public boolean isLuckPermsEnabled() { return luckPermsEnabled && luckPermsIntegration != null && luckPermsIntegration.isAvailable(); }
    public LuckPermsIntegration getLuckPermsIntegration() { return luckPermsIntegration; }
    public String getDefaultGroup() { return defaultGroup; }
    public MutualBoostManager getBoostManager() { return boostManager; }
    public WhitelistSyncListener getSyncListener() { return syncListener; }

    /** Shared console formatter used by all plugin console messages. */
    public ConsoleLogger getConsoleLogger()                 { return consoleLogger; }

    /** Result of the most recent PlaceholderAPI expansion registration attempt. */
    public StartupReport.PapiState getPapiState()           { return papiState; }
    /** Failure detail when {@link #getPapiState()} is {@code FAILED} (null otherwise). */
    public String getPapiError()                            { return papiError; }

    // ── Storage / scheduler accessors ─────────────────────────────────────────

    public HikariConnectionPool getHikariPool() { return hikariPool; }
    public StorageFactory getStorageFactory() { return storageFactory; }
    public TaskScheduler getTaskScheduler()      { return taskScheduler; }

    /**
     * The {@code config.yml} shipped inside the jar — the reference every default is
     * backfilled from at startup.
     */
    public YamlConfiguration getBundledConfig() {
        InputStream in = getResource("config.yml");
        // If the jar has no config.yml, an empty configuration is returned instead of null.
        if (in == null) {
            return new YamlConfiguration();
        }
        return YamlConfiguration.loadConfiguration(
                new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Queue a join-time update notice for an admin — safe before scheduler wiring. */
    public void notifyAdminOfUpdate(Player admin) {
        // A no-op when the scheduler has not been built yet.
        if (taskScheduler != null) taskScheduler.notifyAdminOfUpdate(admin);
    }

    /** Latest update-check outcome; null-safe before the scheduler is wired. */
    public VersionChecker.UpdateStatus getUpdateStatus() {
        return taskScheduler != null
                ? taskScheduler.getUpdateStatus()
                : VersionChecker.UpdateStatus.disabled();
    }

    /** Run an on-demand update check — see {@link TaskScheduler#checkForUpdatesNow}. */
    public boolean checkForUpdatesNow(Consumer<VersionChecker.UpdateStatus> onComplete) {
        // Returns false without calling back when there is no scheduler.
        return taskScheduler != null && taskScheduler.checkForUpdatesNow(onComplete);
    }

    // ── Config helpers ────────────────────────────────────────────────────────

    /**
     * Backfills keys missing from the user's on-disk {@code config.yml} from the jar-bundled
     * defaults, then saves the file. Never overwrites existing values. Sets
     * {@code configPatch} instead of logging — the whole startup report is assembled together
     * in {@link StartupReport}, so nothing is printed mid-collection.
     */
    private void patchMissingConfigKeys() {
        // Reset on every call, so a reload with nothing missing does not show the previous patch.
        configPatch = null;
        InputStream in = getResource("config.yml");
        if (in == null) return;

        FileConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(in, StandardCharsets.UTF_8));

        // Only leaf keys are counted; section headers are skipped. For example, a jar config with
        // a.b and a.c where only a.b is on disk yields ["a.c"]. Collected before defaults are
        // attached and copied below.
        List<String> missingKeys = defaults.getKeys(true).stream()
                .filter(k -> !defaults.isConfigurationSection(k))
                .filter(k -> !getConfig().isSet(k))
                .sorted()
                .collect(Collectors.toList());

        getConfig().setDefaults(defaults);
        // With copyDefaults on, saveConfig writes the missing defaults into the file, and existing
        // values stay as they are.
        getConfig().options().copyDefaults(true);

        // The file is written only when something was missing. The backup is overwritten each
        // time, and a failed backup still lets the patch go ahead.
        if (!missingKeys.isEmpty()) {
            File configFile = new File(getDataFolder(), "config.yml");
            File backup     = new File(getDataFolder(), "config.yml.bak");
            try {
                Files.copy(configFile.toPath(), backup.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                getLogger().warning("Could not back up config.yml before patching: " + e.getMessage());
            }
            saveConfig();
            configPatch = new StartupReport.Patch("config.yml", missingKeys.size(), true);
        }
    }

    private void loadConfiguration() {
        String language = getConfig().getString("language", "en");
        // Rebuilt on each load, so a language change applies on reload.
        messages = new Messages(language, getLogger(), getDataFolder());

        dateTimeFormatConfig = new DateTimeFormatConfig(this);

        // Console log formatting. A missing key counts as true (same as the default)
        // — users must explicitly set false to opt out of ANSI colors.
        boolean ansiColors = getConfig().getBoolean("console.ansi-colors", true);
        consoleLogger = new ConsoleLogger(getLogger(), ansiColors);

        // getBoolean default for luckperms.enabled=true — missing key ≠ disabled
        luckPermsEnabled = getConfig().getBoolean("luckperms.enabled", true);
        defaultGroup = getConfig().getString("luckperms.default-group", "default");
        // Missing key means 5 invites.
        maxInvites = getConfig().getInt("max-invites", 5);

        // plugin-xp-slots requires max-invites >= 1 — XP milestones only add bonus slots on top,
        // so a hard limit of 0 would make earning XP irrelevant.
        if (getConfig().getBoolean("plugin-xp-slots.enabled", false) && maxInvites < 1) {
            // Example: with plugin-xp-slots.enabled true and max-invites 0, the value used is 1.
            getLogger().warning("plugin-xp-slots is enabled but max-invites is set to "
                    + maxInvites + ". Forcing max-invites to 1.");
            maxInvites = 1;
        }

        // A fresh map on every load, so groups removed from config disappear on reload.
        groupInviteLimits = new HashMap<>();
        if (getConfig().isConfigurationSection("luckperms.group-limits")) {
            ConfigurationSection limits = getConfig().getConfigurationSection("luckperms.group-limits");
            if (limits != null) {
                for (String group : limits.getKeys(false)) {
                    // The -1 default turns a missing or non-numeric value into -1. That value and
                    // any zero or negative limit are skipped. Keys are lowercased, so "VIP: 10" is
                    // stored as vip → 10; two keys differing only in case overwrite each other.
                    int limit = getConfig().getInt("luckperms.group-limits." + group, -1);
                    if (limit > 0) {
                        groupInviteLimits.put(group.toLowerCase(), limit);
                    }
                }
            }
        }

        // "plugin" enables plugin access-control mode; anything else means native whitelist.
        pluginAccessMode = getConfig().getString("access-control-mode", "native").equalsIgnoreCase("plugin");
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private void initializeLuckPerms() {
        // The flag is downgraded when LuckPerms is not actually present, so later checks see it as
        // off.
        if (!luckPermsEnabled) return;
        luckPermsIntegration = new LuckPermsIntegration(getLogger(), defaultGroup);
        luckPermsEnabled = luckPermsIntegration.isAvailable();
    }

    private void registerCommands() {
        // Throws if the command is missing from plugin.yml, which aborts enable.
        Objects.requireNonNull(getCommand("invite")).setExecutor(new InviteCommand(this));
        Objects.requireNonNull(getCommand("invite")).setTabCompleter(new InviteTabCompleter(this));
        Objects.requireNonNull(getCommand("im")).setExecutor(new ImCommand(this));
        Objects.requireNonNull(getCommand("im")).setTabCompleter(new ImTabCompleter(this));
    }

    /**
     * Capability-gated registration — the expansion class is only loaded by name here,
     * so the PlaceholderAPI API surface it links against is never loaded
     * on servers without PlaceholderAPI. Outcome (registered / not installed /
     * failed) is captured in {@code papiState} and shown in the startup report instead
     * of being logged here.
     */
    private void registerPlaceholderAPIExpansion() {
        // Cleared first so a stale error from an earlier attempt never shows.
        papiError = null;
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            papiState = StartupReport.PapiState.NOT_INSTALLED;
            return;
        }
        // Preset to FAILED so every exit from the try block, except an explicit success, leaves
        // FAILED.
        papiState = StartupReport.PapiState.FAILED;
        try {
            Class<?> expansionClass =
                    Class.forName("com.fenretec.inviteme.integration.InviteMeExpansion");
            Object expansion = expansionClass.getConstructor(InviteMe.class).newInstance(this);
            // register() is invoked reflectively, and its boolean result comes back boxed.
            boolean registered = (Boolean) expansionClass.getMethod("register").invoke(expansion);
            if (registered) {
                papiState = StartupReport.PapiState.REGISTERED;
            } else {
                papiError = "register() returned false";
            }
        } catch (ClassNotFoundException e) {
            papiError = "InviteMeExpansion class not found";
        } catch (Exception e) {
            papiError = e.getClass().getSimpleName() + ": " + e.getMessage();
            // The stack trace is logged only in debug mode; otherwise only the short error appears
            // in the report.
            if (getConfig().getBoolean("debug", false)) {
                getLogger().log(Level.WARNING, "Failed to register PlaceholderAPI expansion", e);
            }
        }
    }

    /** Assemble and print the startup block from live plugin state (see {@link StartupReport}). */
    private void printStartupReport(@Nullable String reloadedBy) {
        // A non-null sender selects the reload layout, which omits the header and banner.
        List<StartupReport.Entry> entries = StartupReport.build(startupSnapshot(), messages);
        if (reloadedBy != null) {
            StartupReport.printReload(
                    messages.get("console.reloaded_by", "sender", reloadedBy),
                    entries, consoleLogger);
        } else {
            StartupReport.printStartup(headerData(),
                    getConfig().getBoolean("console.banner", true),
                    entries, consoleLogger);
        }
    }

    private List<String> headerData() {
        List<String> data = new ArrayList<>();
        data.add("InviteMe v" + getPluginMeta().getVersion());
        data.add(messages.get("console.running_on",
                "server", getServer().getName(),
                "mc_version", getServer().getMinecraftVersion(),
                "java", Runtime.version().feature()));
        List<String> authors = getPluginMeta().getAuthors();
        if (!authors.isEmpty()) {
            // Only the first listed author is shown.
            data.add(messages.get("console.by", "author", authors.get(0)));
        }
        return data;
    }

    /** Capture the plugin's current live state for {@link StartupReport#build}. */
    private StartupReport.Snapshot startupSnapshot() {
        List<StartupReport.Patch> patches = new ArrayList<>();
        if (configPatch != null) patches.add(configPatch);
        patches.addAll(messages.getPatches());

        // DISABLED means turned off in config. MISSING means enabled in config but the integration
        // is not available.
        StartupReport.LuckPermsState lpState = !getConfig().getBoolean("luckperms.enabled", true)
                ? StartupReport.LuckPermsState.DISABLED
                : (isLuckPermsEnabled()
                        ? StartupReport.LuckPermsState.ENABLED
                        : StartupReport.LuckPermsState.MISSING);

        return new StartupReport.Snapshot(
                getConfig().getString("language", "en"),
                maxInvites,
                patches,
                storageFactory.describeBackend(),
                inviteData.getTotalInvites(),
                storageFactory.unknownType(),
                autoMigration != null ? autoMigration.records() : -1,
                autoMigration == null || autoMigration.renamed(),
                pluginAccessMode,
                getServer().hasWhitelist(),
                syncListener != null,
                syncListener != null ? syncListener.getSyncIntervalMinutes() : 0,
                boostManager != null && boostManager.isEnabled(),
                lpState,
                defaultGroup,
                papiState, papiError, metricsStarted,
                getConfig().getBoolean("version-checker.enabled", true));
    }
}
