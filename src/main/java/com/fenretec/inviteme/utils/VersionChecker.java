package com.fenretec.inviteme.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenretec.inviteme.InviteMe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Checks Modrinth for newer InviteMe versions off the main thread. A definitive result is reused
 * for five minutes. The first finished check is reported once to the console, and online admins
 * are told about each found update version once.
 */
public class VersionChecker {

    /** Modrinth version API endpoint for InviteMe project. */
    static final String MODRINTH_API = "https://api.modrinth.com/v2/project/inviteme/version";

    /** Public Modrinth page for InviteMe. */
    static final String MODRINTH_PAGE = "https://modrinth.com/plugin/inviteme";

    /** HTTP request timeout in milliseconds */
    private static final int API_TIMEOUT = 5000;

    /** How long a definitive result may be reused before rechecking (5 minutes). */
    private static final long CACHE_TTL_MS = 5 * 60 * 1000;

    private final InviteMe plugin;
    private final Logger logger;
    private final ConsoleLogger consoleLogger;
    /**
     * Volatile because async scheduler threads write it while main-thread callers read it. Failed
     * checks keep the previous state and only attach an error.
     */
    private volatile UpdateStatus status = UpdateStatus.notChecked();
    private BukkitTask scheduledTask;

    /** The newest version we already told each admin about, so we remind them
     * only when something newer shows up — not on every join. */
    private final Map<UUID, String> notifiedVersions = new HashMap<>();

    /** Wall-clock millis of next scheduled check, or 0 when unknown. */
    private volatile long nextCheckAt;

    /** Optional one-shot sink; the first finished check reports through it
     * instead of flat log lines when it accepts the result. */
    private volatile Predicate<UpdateStatus> firstResultListener;

    /**
     * Creates a version checker for the given plugin instance.
     */
    public VersionChecker(InviteMe plugin, ConsoleLogger consoleLogger) {
        this.plugin = Objects.requireNonNull(plugin, "plugin must not be null");
        this.logger = plugin.getLogger();
        this.consoleLogger = Objects.requireNonNull(consoleLogger, "consoleLogger must not be null");
    }

    /**
     * Starts the periodic version check task.
     */
    public void start() {
        int intervalHours = plugin.getConfig().getInt("version-checker.interval-hours", 24);

        // Initial delay: 5 seconds (100 ticks)
        long initialDelay = 100L;
        // 100 ticks at 50 ms per tick is 5,000 ms, matching the scheduler's initial delay.
        nextCheckAt = System.currentTimeMillis() + initialDelay * 50L;

        // Zero or a negative interval means a single check at startup with no repeat. For example,
        // 24 hours is 24 * 3600 * 20 = 1,728,000 ticks.
        if (intervalHours > 0) {
            // Convert hours to ticks: hours * 3600 * 20
            long period = intervalHours * 3600L * 20L;
            scheduledTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                    plugin,
                    () -> {
                        // This task repeats every interval-hours. Record when the next check fires.
                        nextCheckAt = System.currentTimeMillis() + period * 50L;
                        // nextCheckAt is set before the check runs, so it counts one full period
                        // from the start of this run, however long the request takes.
                        doCheck();
                    },
                    initialDelay,
                    period
            );
        } else {
            // Check only once on startup
            scheduledTask = plugin.getServer().getScheduler().runTaskLaterAsynchronously(
                    plugin,
                    () -> {
                        nextCheckAt = 0L; // a one-off startup check, no further check scheduled
                        doCheck();
                    },
                    initialDelay
            );
        }
    }

    /** Wall-clock millis of the next scheduled check, or 0 when unknown. */
    public long getNextCheckAt() {
        return nextCheckAt;
    }

    /** Runs a check attempt and prints its console output, if any. */
    void doCheck() {
        // Runs on whichever thread calls it; the scheduled and checkNow paths are both async.
        try {
            report(checkForUpdates());
        } catch (Exception e) {
            // Exception is already handled in checkForUpdates(), but add extra precaution
            logger.log(Level.FINE, "Version check failed (non-critical)", e);
        }
    }

    /** Registers the sink for the first finished check. */
    public void setFirstResultListener(Predicate<UpdateStatus> listener) {
        this.firstResultListener = listener;
    }

    /** Single-shot console output for a finished check: the first finished check hands its result
     *  to the registered listener, which decides whether it handled the output; otherwise warn on
     *  failure/new version. In every case a newly-found update is announced to online admins. */
    void report(UpdateStatus result) {
        // The listener is cleared before it is tested, so only the first finished check reaches
        // it, even when it declines the result.
        Predicate<UpdateStatus> first = this.firstResultListener;
        this.firstResultListener = null; // report only once
        // Consumed by the listener? It owns the output for this check.
        boolean summarised = (first != null) && first.test(result);
        // A declining listener (test returned false) falls back to the plain console lines below.
        if (!summarised) {
            if (result.error() != null) {
                // Any failure (remote unreachable, project not found, API down, ...) is reported once per
                // failed check; an errored result is not reused, so the next check gets a fresh attempt.
                consoleLogger.status(ConsoleLogger.Mark.WARN,
                        plugin.getMessages().get("console.update_check_failed", "error", result.error()));
            } else if (result.updateAvailable()) {
                logUpdateToConsole(result);
            }
        }
        // Runs whether or not the listener took the console output. The error check matters
        // because an errored result keeps its old UPDATE_AVAILABLE state, and it must not
        // re-announce a stale find.
        if (result.updateAvailable() && result.error() == null) {
            notifyOnlineAdmins(result);
        }
    }

    /**
     * Performs an immediate version check.
     */
    public void checkNow(Consumer<UpdateStatus> callback) {
        // A fresh cached result answers at once on the calling thread, with no task and no HTTP
        // request.
        if (isFresh()) {
            callback.accept(status);
            return;
        }

        // The check runs off the main thread and the callback runs back on it. status is read
        // after doCheck, so the callback gets either the new result or the errored copy.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            doCheck();
            UpdateStatus result = status;
            plugin.getServer().getScheduler().runTask(plugin, () -> callback.accept(result));
        });
    }

    /**
     * Gets the result of the last completed check.
     */
    public UpdateStatus getStatus() {
        return status;
    }

    /**
     * Evaluates the current state against Modrinth and returns the result (no message output yet).
     */
    private UpdateStatus checkForUpdates() {
        // Scheduled checks within five minutes of a checkNow also reuse the cache instead of
        // querying again.
        if (isFresh()) {
            return status;
        }

        try {
            String localVersion = plugin.getPluginMeta().getVersion();
            String mcVersion = parseMinecraftVersion(Bukkit.getVersion());
            // Lowercased so it can match entries in a version's loaders list. A name that matches
            // nothing only loses the loader preference.
            String loader = Bukkit.getServer().getName().toLowerCase();

            // Versions published at the endpoint
            List<VersionInfo> remote = fetchVersionsFromModrinth();

            UpdateStatus result = evaluate(remote, localVersion, mcVersion, loader, getAllowedVersionTypes(), System.currentTimeMillis());
            // Only successful evaluations replace the cached status; every failure path goes
            // through recordFailure.
            cacheResult(result);
            return result;

        } catch (UnknownHostException | SocketTimeoutException | ConnectException e) {
            // No DNS / no route / blocked TCP: the host has no network access. The stack trace is
            // logged at FINE only; a genuine API/transport error below warns instead.
            logger.log(Level.FINE, "Version check skipped (no network access)", e);
            return recordFailure("no network access (" + e.getClass().getSimpleName() + ")");
        } catch (ModrinthHttpException e) {
            // The HTTP error handler already explained this in the console — keep its message, no stack trace.
            return recordFailure(e.getMessage());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Version check error (non-blocking)", e);
            return recordFailure(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** Reports a failed check, keeping the last known update. */
    private UpdateStatus recordFailure(String error) {
        // Keeps state, bestVersion and checkedAt, so a previously found update still counts for
        // getAvailableUpdate. The non-null error makes isFresh reject it, so the next check
        // queries again.
        status = status.withError(error);
        return status;
    }

    /** Whether the cached status is fresh enough to reuse instead of querying Modrinth. */
    private boolean isFresh() {
        UpdateStatus s = status;
        // NOT_CHECKED and DISABLED are never reused. A result from checkedAt T stays fresh until T
        // + 300,000 ms.
        boolean definitive = s.state() == State.UP_TO_DATE
                || s.state() == State.UPDATE_AVAILABLE
                || s.state() == State.NOT_LISTED;
        return definitive && s.error() == null && System.currentTimeMillis() - s.checkedAt() < CACHE_TTL_MS;
    }

    /**
     * Works out the check outcome from a list of published versions.
     */
    UpdateStatus evaluate(List<VersionInfo> versions, String currentVersion, String mcVersion,
                          String loader, Set<String> allowedTypes, long now) {
        List<VersionInfo> newer = versions.stream()
                .filter(v -> compareVersions(currentVersion, v.versionNumber) < 0)
                .filter(v -> allowedTypes.contains(v.versionType))
                .toList();

        VersionInfo best = findBestCompatibleVersion(newer, currentVersion, mcVersion, loader, allowedTypes);
        if (best != null) {
            // Counts distinct version numbers, so one number published for several loaders counts
            // once. It includes the chosen version, so it is at least 1. Example: installed 1.2.0
            // with 1.2.1 and two 1.3.0 builds listing this Minecraft version gives 2.
            int behind = (int) newer.stream()
                    .filter(v -> v.gameVersions.contains(mcVersion))
                    .map(VersionInfo::versionNumber)
                    .distinct()
                    .count();
            return UpdateStatus.updateAvailable(currentVersion, mcVersion, best, behind, now);
        }

        // With no compatible candidate, the numerically newest allowed version is reported as
        // NOT_LISTED with 0 behind. When nothing is newer the result is UP_TO_DATE.
        return newer.stream()
                .max((a, b) -> compareVersions(a.versionNumber, b.versionNumber))
                .map(newest -> UpdateStatus.notListed(currentVersion, mcVersion, newest, now))
                .orElseGet(() -> UpdateStatus.upToDate(currentVersion, mcVersion, now));
    }

    /**
     * Fetches version list from Modrinth API and parses into {@link VersionInfo} objects.
     */
    private List<VersionInfo> fetchVersionsFromModrinth() throws Exception {
        URL url = URI.create(MODRINTH_API).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            // Connect and read each time out after 5 seconds; the timeout exceptions are caught in
            // checkForUpdates.
            conn.setConnectTimeout(API_TIMEOUT);
            conn.setReadTimeout(API_TIMEOUT);
            conn.setRequestProperty("User-Agent", "InviteMe-Plugin/1.0");

            // An unreachable host throws here, before any status is known, and lands in the
            // no-network catch.
            int status = conn.getResponseCode();
            if (status != 200) {
                // Surface Modrinth's error in the console instead of a bare stack trace.
                if (status == 404) {
                    consoleLogger.warning("Version check skipped: project not found on Modrinth (HTTP 404)");
                } else {
                    String description = readErrorBody(conn);
                    if (description != null) {
                        consoleLogger.warning("Modrinth API error [" + status + "]: " + description);
                    } else {
                        consoleLogger.warning("Modrinth API returned unexpected status " + status);
                    }
                }
                // The console has already been told why, so checkForUpdates keeps only this
                // message and prints no stack trace.
                throw new ModrinthHttpException("Modrinth answered HTTP " + status);
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                // A body that is not a JSON array throws here and ends in the generic catch as a
                // failed check.
                JsonArray versions = JsonParser.parseString(response.toString()).getAsJsonArray();
                return parseVersionInfoList(versions);
            }
        } finally {
            // Runs on every path, including the non-200 throw.
            conn.disconnect();
        }
    }

    /**
     * Converts the Modrinth JSON array into a list of {@link VersionInfo} objects.
     */
    List<VersionInfo> parseVersionInfoList(JsonArray versions) {
        List<VersionInfo> result = new ArrayList<>();
        for (JsonElement elem : versions) {
            JsonObject obj = elem.getAsJsonObject();
            // Strip a leading "v" from the published tag for comparisons, while remembering
            // the published form for building the Modrinth page URL.
            String modrinthVersion = obj.get("version_number").getAsString();
            String versionNumber = normalizeVersion(modrinthVersion);
            boolean featured = obj.has("featured") && obj.get("featured").getAsBoolean();
            String datePublished = obj.get("date_published").getAsString();

            // Entries without version_type are treated as releases, so release-only filtering
            // still admits them.
            String versionType = obj.has("version_type") ? obj.get("version_type").getAsString() : "release";

            List<String> gameVersions = new ArrayList<>();
            if (obj.has("game_versions")) {
                for (JsonElement gv : obj.getAsJsonArray("game_versions")) {
                    gameVersions.add(gv.getAsString());
                }
            }

            List<String> loaders = new ArrayList<>();
            if (obj.has("loaders")) {
                for (JsonElement ld : obj.getAsJsonArray("loaders")) {
                    loaders.add(ld.getAsString());
                }
            }

            result.add(new VersionInfo(versionNumber, featured, datePublished, versionType,
                    gameVersions, loaders, modrinthVersion));
        }
        return result;
    }

    /**
     * Reads the current set of allowed version types from plugin configuration.
     */
    public Set<String> getAllowedVersionTypes() {
        return parseAllowedTypes(plugin.getConfig().getList("version-checker.notify-for"));
    }

    /** Version types accepted in the config. */
    public static final List<String> VERSION_TYPES = List.of("release", "beta", "alpha");

    /**
     * Parses the {@code notify-for} config list into a set of allowed release types.
     * Unknown entries are ignored; an empty or missing list falls back to {@code release}-only.
     */
    public static Set<String> parseAllowedTypes(List<?> raw) {
        // A missing or empty list means release-only.
        if (raw == null || raw.isEmpty()) return Set.of("release");
        Set<String> types = new HashSet<>();
        for (Object item : raw) {
            // Matching ignores case and surrounding spaces, so " Beta " is accepted.
            String type = item.toString().toLowerCase().trim();
            if (VERSION_TYPES.contains(type)) types.add(type);
        }
        // A list made only of unknown entries, such as ["stable"], also falls back to
        // release-only.
        return types.isEmpty() ? Set.of("release") : Collections.unmodifiableSet(types);
    }

    /**
     * Selects the best compatible version for the configured update policy.
     */
    public VersionInfo findBestCompatibleVersion(List<VersionInfo> versions, String currentVersion, String mcVersion,
                                                 String loader, Set<String> allowedTypes) {
        // Repeats evaluate's filters so this public method gives the same answer when called on an
        // unfiltered list.
        List<VersionInfo> compatible = versions.stream()
                .filter(v -> compareVersions(currentVersion, v.versionNumber) < 0) // Version is newer
                .filter(v -> allowedTypes.contains(v.versionType)) // Version type is allowed
                .filter(v -> v.gameVersions.contains(mcVersion)) // Compatible with Minecraft version
                .collect(Collectors.toList());

        if (compatible.isEmpty()) return null;

        // Prefer versions marked as featured
        List<VersionInfo> featured = compatible.stream().filter(v -> v.featured).toList();
        // Each preference narrows the list only when something survives it. A featured build for
        // another loader therefore beats a non-featured build for this loader.
        if (!featured.isEmpty()) compatible = featured;

        // Prefer versions that match the server loader; otherwise keep the best compatible version
        List<VersionInfo> exactLoader = compatible.stream()
                .filter(v -> v.loaders.contains(loader))
                .toList();
        if (!exactLoader.isEmpty()) compatible = exactLoader;

        // Picks the latest publish date, not the highest version number. An unparseable date
        // counts as the epoch and loses to any dated entry.
        return compatible.stream()
                .max(Comparator.comparing(v -> {
                    try {
                        return Instant.parse(v.datePublished);
                    } catch (DateTimeParseException ignored) {
                        return Instant.EPOCH;
                    }
                }))
                .orElse(null);
    }

    /**
     * Extracts a human-readable error description from Modrinth's error response body.
     * Modrinth returns JSON like {@code {"error":"...","description":"..."}} on failure.
     *
     * @return the description text, or {@code null} when the body is absent or not parseable
     */
    private String readErrorBody(HttpURLConnection conn) {
        try {
            InputStream errorStream = conn.getErrorStream();
            // No body was sent with the error status.
            if (errorStream == null) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            String body = sb.toString().trim();
            if (body.isEmpty()) return null;
            // A body that is not a JSON object throws and is swallowed below, giving null.
            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            return obj.has("description") ? obj.get("description").getAsString() : null;
        } catch (Exception ignored) {
            // Not JSON or unreadable — no extra detail available.
            return null;
        }
    }

    /**
     * Compares two version strings numerically (major.minor.patch).
     */
    public int compareVersions(String v1, String v2) {
        // Remove leading v and split by dots
        String[] parts1 = normalizeVersion(v1).split("\\.");
        String[] parts2 = normalizeVersion(v2).split("\\.");

        // Missing parts count as 0, so "1.2" equals "1.2.0". Qualifiers are dropped, so
        // "1.2.0-rc1" equals "1.2.0" and is never treated as newer than it.
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int p1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            int p2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;

            if (p1 < p2) return -1;
            if (p1 > p2) return 1;
        }
        return 0;
    }

    /**
     * Normalizes a version identifier for comparison: trims it and strips a
     * leading {@code v} or {@code V}.
     */
    static String normalizeVersion(String version) {
        // Both the published tag and the installed version pass through here, so "v1.2.0" and
        // "1.2.0" compare equal.
        String trimmed = version.trim();
        if (trimmed.startsWith("v") || trimmed.startsWith("V")) {
            return trimmed.substring(1);
        }
        return trimmed;
    }

    /**
     * Parses one version component, tolerating a qualifier after a dash
     * (e.g. {@code 1-rc1}) by using only the part before it; a part that is
     * not a number counts as 0.
     */
    public int parseVersionPart(String part) {
        // "1-rc1" gives "1" and "rc1" gives 0. A part starting with a dash becomes the empty
        // string and so 0.
        String clean = part.split("-")[0];
        try {
            return Integer.parseInt(clean);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Extracts the Minecraft version from Bukkit's version string.
     */
    public String parseMinecraftVersion(String bukkitVersion) {
        if (bukkitVersion == null || bukkitVersion.isEmpty()) {
            logger.warning("Minecraft version string is empty");
            return "unknown";
        }

        // Example Bukkit version string: "1.20.4-R0.1-SNAPSHOT (MC: 1.20.4)"
        // We want to extract: "1.20.4"

        // Only the MC component matters here.
        if (bukkitVersion.contains("MC:")) {
            // Splits on "MC: " including the space. "MC:" without a space leaves one part, and the
            // pattern fallback is used.
            String[] parts = bukkitVersion.split("MC: ");
            if (parts.length > 1) {
                // Removes every ")" and every whitespace character after the marker, so "1.20.4)"
                // becomes "1.20.4".
                String extracted = parts[1].replaceAll("[)\\s]", "");
                if (!extracted.isEmpty()) {
                    return extracted;
                }
            }
        }

        // Fallback: extract the first version-like pattern
        // Matches patterns like "1.20.4" or "1.20"
        Pattern versionPattern = Pattern.compile("\\b(\\d+\\.\\d+(?:\\.\\d+)?)\\b");
        // Takes the first match in the string, e.g. "1.20.4" from "1.20.4-R0.1-SNAPSHOT". Two-part
        // forms such as "1.21" also match.
        Matcher matcher = versionPattern.matcher(bukkitVersion);
        if (matcher.find()) {
            return matcher.group(1);
        }

        // Final fallback — warn so the admin notices. Returning "unknown" means the
        // Modrinth filter will reject every candidate (no version lists "unknown" as a
        // compatible gameVersion), hiding all available updates.
        logger.warning("Unable to parse Minecraft version from: " + bukkitVersion
                + ", version check may not find compatible updates");
        return "unknown";
    }

    /**
     * Logs available update to console.
     */
    private void logUpdateToConsole(UpdateStatus result) {
        Messages messages = plugin.getMessages();
        consoleLogger.status(ConsoleLogger.Mark.WARN, messages.get("console.update_available",
                "version", result.bestVersion().versionNumber(),
                "mc_version", result.currentMCVersion(),
                "count", result.versionsBehind()));
        consoleLogger.fix(messages.get("console.update_download",
                "url", result.bestVersion().pageUrl()));
    }

    /**
     * Notifies online admins about available update.
     */
    private void notifyOnlineAdmins(UpdateStatus result) {
        boolean notifyAdmins = plugin.getConfig().getBoolean("version-checker.notify-admins", true);
        if (!notifyAdmins) {
            return;
        }

        // Players are handed over to the main thread, which also keeps notifiedVersions on that
        // thread for this path.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("invite.admin") || p.isOp())
                    .forEach(p -> sendNotice(p, result));
        });
    }

    /**
     * Tells {@code admin} about a known available update — once per version they
     * haven't been told about. Does nothing while up to date or unchecked.
     */
    public void notifyAdmin(Player admin) {
        getAvailableUpdate().ifPresent(result -> sendNotice(admin, result));
    }

    /** Delivers the notice unless {@code admin} already saw this exact version. */
    private void sendNotice(Player admin, UpdateStatus result) {
        String version = result.bestVersion().versionNumber();
        // put records the version whether or not the notice is sent. Entries survive rejoining, so
        // each admin hears about a given version once per plugin run.
        if (version.equals(notifiedVersions.put(admin.getUniqueId(), version))) {
            return;
        }
        Messages messages = plugin.getMessages();
        admin.sendMessage(messages.getComponent("version-checker.update_available",
                "version", version, "mc_version", result.currentMCVersion()));
        admin.sendMessage(messages.getComponent("version-checker.current_version",
                "current", result.currentVersion(), "remote", version));
        admin.sendMessage(messages.getComponent("version-checker.versions_behind",
                "count", result.versionsBehind()));
        admin.sendMessage(downloadLink(messages, result.bestVersion()));
    }

    /** The clickable download link line — a component, so the URL opens in the browser. */
    public static Component downloadLink(Messages messages, VersionInfo version) {
        String url = version.pageUrl();
        // The click opens the same URL that the message text shows.
        return messages.getComponent("version-checker.download_link", "url", url)
                .clickEvent(ClickEvent.openUrl(url));
    }

    /**
     * Gets available update information if any.
     */
    public Optional<UpdateStatus> getAvailableUpdate() {
        UpdateStatus result = status;
        // An errored result that kept UPDATE_AVAILABLE still counts, so admins who join keep
        // learning about the last found update.
        return result.updateAvailable() ? Optional.of(result) : Optional.empty();
    }

    /**
     * Cache the latest result for reuse.
     */
    void cacheResult(UpdateStatus result) {
        this.status = result;
    }

    /**
     * Cancels the periodic task and stops version checks.
     */
    public void cancel() {
        // Safe to call twice. The cached status and nextCheckAt are left as they are.
        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }

    /**
     * Thrown when Modrinth answers with a non-200 status. The handler already logged an explanation
     * to the console, so the caller must not print another.
     */
    private static final class ModrinthHttpException extends IOException {
        ModrinthHttpException(String message) {
            super(message);
        }
    }

    /**
     * Holds information about a published Modrinth version.
     *
     * @param modrinthVersion the exact published tag, used to build the Modrinth
     *                        page URL; {@code versionNumber} is the normalized
     *                        comparison form. The 6-arg constructor defaults it
     *                        to {@code versionNumber}.
     */
    public record VersionInfo(
            String versionNumber,
            boolean featured,
            String datePublished,
            String versionType,
            List<String> gameVersions,
            List<String> loaders,
            String modrinthVersion
    ) {
        /** Convenience constructor when the published tag needs no normalization. */
        public VersionInfo(String versionNumber, boolean featured, String datePublished,
                           String versionType, List<String> gameVersions, List<String> loaders) {
            // Here the published tag equals versionNumber, so pageUrl builds on the normalized
            // form.
            this(versionNumber, featured, datePublished, versionType, gameVersions, loaders, versionNumber);
        }

        /**
         * Modrinth page URL for this version.
         */
        public String pageUrl() {
            // Uses the tag exactly as published. For a tag "v1.2.0" this gives
            // ".../version/v1.2.0", even though versionNumber is "1.2.0".
            return MODRINTH_PAGE + "/version/" + modrinthVersion;
        }
    }

    /**
     * Where the last check left us — the API cannot always say yes or no.
     */
    public enum State {
        /** Never checked yet. */
        NOT_CHECKED,
        /** Nothing newer of the allowed types is published. */
        UP_TO_DATE,
        /** A compatible version newer than this install exists. */
        UPDATE_AVAILABLE,
        /** Newer versions are published, but none is compatible with this server's Minecraft version. */
        NOT_LISTED,
        /** Checking is switched off. */
        DISABLED
    }

    /**
     * Result of the last version check — the state plus everything its messages show.
     *
     * @param currentVersion  installed plugin version
     * @param currentMCVersion Minecraft version the server runs
     * @param bestVersion     newest relevant version; {@code null} when up-to-date
     * @param versionsBehind  how many newer allowed versions for this Minecraft version are published
     * @param checkedAt       wall-clock millis when this result was produced
     * @param error           why the check failed; {@code null} on success
     */
    public record UpdateStatus(
            State state,
            String currentVersion,
            String currentMCVersion,
            VersionInfo bestVersion,
            int versionsBehind,
            long checkedAt,
            String error
    ) {
        /** Whether an update is available (state == UPDATE_AVAILABLE). */
        public boolean updateAvailable() {
            // Can be true on an errored result, because withError keeps the state; check error()
            // when only fresh results matter.
            return state == State.UPDATE_AVAILABLE;
        }

        /** Status before any check has completed. */
        public static UpdateStatus notChecked() {
            // checkedAt 0 together with the NOT_CHECKED state keeps isFresh false.
            return new UpdateStatus(State.NOT_CHECKED, null, null, null, 0, 0L, null);
        }

        /** Status for a disabled version checker. */
        public static UpdateStatus disabled() {
            return new UpdateStatus(State.DISABLED, null, null, null, 0, 0L, null);
        }

        /** Status when no newer version of the allowed types is published. */
        public static UpdateStatus upToDate(String current, String mc, long checkedAt) {
            return new UpdateStatus(State.UP_TO_DATE, current, mc, null, 0, checkedAt, null);
        }

        /** Status when a compatible update is available. */
        public static UpdateStatus updateAvailable(String current, String mc, VersionInfo best,
                                                   int behind, long checkedAt) {
            return new UpdateStatus(State.UPDATE_AVAILABLE, current, mc, best, behind, checkedAt, null);
        }

        /** Status when a newer version exists but it's not compatible with the server. */
        public static UpdateStatus notListed(String current, String mc, VersionInfo newest, long checkedAt) {
            // newest here is not installable on this server, so versionsBehind stays 0.
            return new UpdateStatus(State.NOT_LISTED, current, mc, newest, 0, checkedAt, null);
        }

        /** Copy this result with error reason after failed check. */
        public UpdateStatus withError(String error) {
            // Keeps the original checkedAt; the error alone is what stops reuse.
            return new UpdateStatus(state, currentVersion, currentMCVersion, bestVersion,
                    versionsBehind, checkedAt, error);
        }
    }
}
