package com.fenretec.inviteme.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Handles all plugin messages with multi-language support.
 * Messages are stored in YAML files under locales/{language}.yml in the plugin folder.
 * Bundled language files are exported from the JAR when they don't exist yet.
 * If a message is missing from the active language, it falls back to English.
 * If the external language file is missing, the bundled JAR resource is used instead.
 */
public class Messages {

    private final String language;
    private final Map<String, Map<String, String>> messages;
    private final Logger logger;
    private final File localesFolder;
    private final List<StartupReport.Patch> patches = new ArrayList<>();

    /** Locale files that had missing keys merged in during this load (empty if none). */
    public List<StartupReport.Patch> getPatches() {
        // Returns an unmodifiable snapshot, so callers cannot add to or clear the patch list this
        // load recorded.
        return List.copyOf(patches);
    }

    /**
     * English keys that are absent from the loaded messages of the active language,
     * sorted. Always empty when the active language is English or English failed to load.
     */
    public List<String> missingKeys() {
        Map<String, String> english = messages.get("en");
        Map<String, String> active = messages.get(language);
        // If the active language failed to load, active is null and every English key is reported
        // missing.
        if ("en".equals(language) || english == null) {
            return List.of();
        }
        return english.keySet().stream()
                .filter(key -> active == null || !active.containsKey(key))
                .sorted()
                .toList();
    }

    private static final String[] BUNDLED_LANGUAGES = {"en", "de", "es"};

    // Regex pattern to match & followed by # followed by exactly 6 hex digits
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");

    // Serializers for Adventure components
    private static final LegacyComponentSerializer LEGACY_SERIALIZER =
        LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .build();

    private static final LegacyComponentSerializer AMPERSAND_SERIALIZER =
        LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .build();

    /**
     * Constructor for Messages handler.
     *
     * @param language   Language code (e.g., "en", "es", "de")
     * @param logger     Logger instance for diagnostics
     * @param dataFolder Plugin data folder where locales/ directory is stored
     */
    public Messages(String language, Logger logger, File dataFolder) {
        // Lowercased once here, so "DE" and "de" both resolve to de.yml and to the same key in the
        // messages map.
        this.language = language.toLowerCase();
        this.messages = new HashMap<>();
        this.logger = logger;
        this.localesFolder = new File(dataFolder, "locales");

        // If the folder cannot be created, each export fails with a logged warning, and loading
        // falls back to the bundled resources.
        if (!localesFolder.exists()) {
            localesFolder.mkdirs();
        }

        // All file I/O happens in the constructor, so the messages map is fully populated before
        // any get() call.
        loadMessages();
    }

    /**
     * Loads messages from external files, with fallback to bundled JAR resources.
     */
    private void loadMessages() {
        // Export bundled language files to external folder if they don't exist
        exportBundledLanguages();

        // Always load English first as base (guaranteed fallback)
        if (!loadLanguageFile("en")) {
            // English is loaded first because get() falls back to it. If it fails, keys absent
            // from the active language come back as "[Missing: key]".
            logger.severe("Failed to load default English translations! Plugin may not work correctly.");
        }

        // Load requested language if not English
        if (!"en".equals(language)) {
            // On failure no entry is stored for this language, so every lookup falls through to
            // English.
            if (!loadLanguageFile(language)) {
                logger.warning("Failed to load language '" + language + "', falling back to English.");
            }
        }
    }

    /**
     * Exports bundled language files from JAR to external locales/ folder.
     * Only exports if the file doesn't already exist (preserves user modifications).
     */
    private void exportBundledLanguages() {
        for (String lang : BUNDLED_LANGUAGES) {
            File langFile = new File(localesFolder, lang + ".yml");
            // Files that already exist are never overwritten. REPLACE_EXISTING only matters if the
            // file appears between this check and the copy.
            if (!langFile.exists()) {
                try (InputStream is = getClass().getClassLoader().getResourceAsStream("locales/" + lang + ".yml")) {
                    if (is != null) {
                        Files.copy(is, langFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        logger.info("Exported default language file: " + lang + ".yml");
                    } else {
                        logger.warning("Bundled language file not found in JAR: locales/" + lang + ".yml");
                    }
                } catch (IOException e) {
                    logger.warning("Failed to export language file " + lang + ".yml: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Loads messages from a language file (external first, then JAR fallback).
     *
     * @param code Language code
     * @return true if loaded successfully
     */
    private boolean loadLanguageFile(String code) {
        // Try external file first
        File externalFile = new File(localesFolder, code + ".yml");
        // An existing external file always wins. If it is unreadable or invalid, this returns
        // false and the bundled copy of the same language is not tried.
        if (externalFile.exists()) {
            return loadFromFile(externalFile, code);
        }

        // Fallback to bundled JAR resource
        return loadFromResource(code);
    }

    /**
     * Loads messages from an external YAML file.
     */
    private boolean loadFromFile(File file, String code) {
        try (FileInputStream fis = new FileInputStream(file)) {
            Yaml yaml = new Yaml();
            // An empty file loads as null and is rejected by the Map check below.
            Object loaded = yaml.load(fis);

            if (!(loaded instanceof Map<?, ?>)) {
                logger.warning("Invalid YAML format in external file: " + file.getName());
                return false;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> raw = (Map<String, Object>) loaded;

            Map<String, String> flat = new HashMap<>();
            flattenMap("", raw, flat);
            // Stored before checking for missing keys: the patch step adds keys into this same map
            // object, so get() sees them without another put.
            messages.put(code, flat);

            // Check for missing keys — compare against the bundled JAR version
            checkForMissingKeys(code, flat, file);
            // Reached even when patching fails, because checkForMissingKeys swallows its own
            // exceptions.
            return true;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error loading external language file " + file.getName(), e);
            return false;
        }
    }

    /**
     * Checks for missing translation keys by comparing against the bundled JAR version of the
     * same language. If keys are missing, deep-merges the bundled defaults into the user's file
     * (preserving all user values), adds the missing keys to the loaded messages and records
     * how many keys were added.
     */
    private void checkForMissingKeys(String code, Map<String, String> loadedKeys, File externalFile) {
        // The file is compared only against the bundled file of the same language. Codes with no
        // bundled file skip the check and rely on the English fallback.
        String jarPath = "locales/" + code + ".yml";
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(jarPath)) {
            if (is == null) {
                return;
            }
            Yaml yaml = new Yaml();
            Object jarLoaded = yaml.load(is);
            if (!(jarLoaded instanceof Map<?, ?>)) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> jarRaw = (Map<String, Object>) jarLoaded;

            Map<String, String> jarFlat = new HashMap<>();
            flattenMap("", jarRaw, jarFlat);

            List<String> missing = new ArrayList<>();
            // Only keys the bundle has count as missing. Extra keys in the user's file are kept
            // and never reported.
            for (String key : jarFlat.keySet()) {
                if (!loadedKeys.containsKey(key)) {
                    missing.add(key);
                }
            }

            if (missing.isEmpty()) {
                return;
            }

            // Missing keys are added to memory whether or not the disk write succeeded. The
            // written flag lets the report warn when the file on disk is still outdated.
            boolean written = patchLocaleFile(code, externalFile, jarRaw);
            for (String key : missing) {
                loadedKeys.put(key, jarFlat.get(key));
            }
            // keysAdded counts flat leaf keys, e.g. a missing section holding three messages
            // counts as 3.
            patches.add(new StartupReport.Patch(externalFile.getName(), missing.size(), written));
        } catch (Exception e) {
            // Missing keys are still covered by the English fallback in get().
        }
    }

    /**
     * Deep-merges the bundled default locale into the user's file loaded as a {@link Map},
     * then re-dumps the user's file after backing it up. Preserves all user-customised values;
     * adds missing keys.
     *
     * @return {@code true} if the user's file was successfully updated on disk
     */
    private boolean patchLocaleFile(String code, File externalFile, Map<String, Object> jarRaw) {
        Map<String, Object> userRaw;
        // The file is re-read instead of reusing the flat map because the dump must keep the
        // nested section structure.
        try (FileInputStream fis = new FileInputStream(externalFile)) {
            Yaml yaml = new Yaml();
            Object loaded = yaml.load(fis);
            if (!(loaded instanceof Map<?, ?>)) return false;
            @SuppressWarnings("unchecked")
            Map<String, Object> cast = (Map<String, Object>) loaded;
            userRaw = cast;
        } catch (Exception e) {
            logger.warning("Could not read " + code + ".yml for patching: " + e.getMessage());
            return false;
        }

        // Merges in place into userRaw, which is then dumped as the whole new file.
        deepMergeLocale(jarRaw, userRaw);

        // Backup before overwriting
        File backupFile = new File(externalFile.getParentFile(), code + ".yml.bak");
        try {
            Files.copy(externalFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.warning("Could not back up " + code + ".yml: " + e.getMessage());
        }

        try {
            // Block style with 2-space indent matches hand-written locale files. allowUnicode
            // keeps non-ASCII translations readable instead of escaped. Comments from the user's
            // file are not part of the loaded map, so the dump drops them.
            DumperOptions opts = new DumperOptions();
            opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            opts.setIndent(2);
            opts.setAllowUnicode(true);
            String merged = new Yaml(opts).dump(userRaw);
            Files.writeString(externalFile.toPath(), merged, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            logger.warning("Could not write patched " + code + ".yml: " + e.getMessage());
            return false;
        }
    }

    /**
     * Recursively merges keys from {@code source} into {@code target}, adding only keys that
     * are absent in {@code target}. Existing user values are never overwritten.
     */
    @SuppressWarnings("unchecked")
    private void deepMergeLocale(Map<String, Object> source, Map<String, Object> target) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = entry.getKey();
            Object srcVal = entry.getValue();
            // Only absent keys are added. If the user has a scalar where the bundle has a section,
            // the user's value stays and that bundled section is not merged in.
            if (!target.containsKey(key)) {
                target.put(key, srcVal);
            } else if (srcVal instanceof Map && target.get(key) instanceof Map) {
                deepMergeLocale((Map<String, Object>) srcVal, (Map<String, Object>) target.get(key));
            }
        }
    }

    /**
     * Loads messages from a bundled JAR resource (fallback when external file doesn't exist).
     */
    private boolean loadFromResource(String code) {
        String path = "locales/" + code + ".yml";
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(path)) {
            if (is == null) {
                logger.warning("Language file not found in JAR: " + path);
                return false;
            }

            Yaml yaml = new Yaml();
            Object loaded = yaml.load(is);

            if (!(loaded instanceof Map<?, ?>)) {
                logger.warning("Invalid YAML format in JAR resource: " + path);
                return false;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> raw = (Map<String, Object>) loaded;

            Map<String, String> flat = new HashMap<>();
            flattenMap("", raw, flat);
            messages.put(code, flat);
            return true;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error loading language file from JAR " + path, e);
            return false;
        }
    }

    /**
     * Converts nested YAML maps into flat dot-separated keys.
     * e.g. {messages: {join: "..."}} → "messages.join" = "..."
     */
    private void flattenMap(String prefix, @NotNull Map<?, ?> source, Map<String, String> target) {
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            // Keys are stringified, so a numeric key 1 becomes "1" and a null key becomes "". With
            // prefix "a", {b: "x"} yields "a.b" = "x".
            String key = Objects.toString(entry.getKey(), "");
            String fullKey = prefix.isEmpty() ? key : prefix + "." + key;
            Object value = entry.getValue();

            // Lists are not maps, so they are stored via toString, e.g. [a, b] becomes "[a, b]".
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nested = (Map<String, Object>) value;
                flattenMap(fullKey, nested, target);
            } else {
                // A key with no value ("key:") is stored as the empty string.
                target.put(fullKey, Objects.toString(value, ""));
            }
        }
    }

    /**
     * Gets a message by key.
     * The key is always retrieved from the requested language first.
     * If missing, falls back to English. If still missing, returns error message.
     *
     * @param key Message key (e.g., "requests.sent")
     * @return Raw message text, color codes left untranslated
     */
    public String get(String key) {
        // containsKey, not a null check, so an empty-string translation is used as-is rather than
        // falling back to English.
        Map<String, String> langMessages = messages.get(language);
        if (langMessages != null && langMessages.containsKey(key)) {
            return langMessages.get(key);
        }
        Map<String, String> enMessages = messages.get("en");
        if (enMessages != null && enMessages.containsKey(key)) {
            return enMessages.get(key);
        }
        // Logged on every lookup of an absent key, not once per key.
        logger.warning("Missing translation key: '" + key + "' (language: " + language + "). Your locales/" + language + ".yml may be outdated. Delete it and run '/im reload' to regenerate.");
        return "[Missing: " + key + "]";
    }

    /**
     * Gets a translated message by key with placeholder replacements.
     *
     * @param key        Message key
     * @param replacements Key-value pairs (e.g., "player", "Steve", "time", "24")
     * @return Formatted message with replacements
     */
    public String get(String key, Object... replacements) {
        // A non-varargs overload is preferred during resolution, so this calls get(String) rather
        // than recursing.
        String message = get(key);

        // Replace placeholders in format {key} with values
        // replacements: ["player", "Steve", "time", "24"]
        for (int i = 0; i < replacements.length; i += 2) {
            // Arguments are read in pairs; an odd trailing element is ignored. E.g. ("player",
            // "Steve", "time", 24) turns "{player} in {time}h" into "Steve in 24h".
            if (i + 1 < replacements.length) {
                String placeholder = "{" + replacements[i] + "}";
                String value = String.valueOf(replacements[i + 1]);
                // Literal replacement of every occurrence. Pairs apply in order, so a value
                // containing "{time}" is itself replaced by a later "time" pair.
                message = message.replace(placeholder, value);
            }
        }

        return message;
    }

    /**
     * Gets a message as an Adventure Component by key.
     * Ensures correct parsing of hex colors.
     *
     * @param key Message key
     * @return Adventure Component with colors applied
     */
    public Component getComponent(String key) {
        // Get raw message with color codes
        String rawMessage = get(key);

        // Deserialize using the ampersand-based serializer
        // This handles both &#RRGGBB and &a, &l, etc. formats natively
        return AMPERSAND_SERIALIZER.deserialize(rawMessage);
    }

    /**
     * Gets a translated message as an Adventure Component.
     *
     * @param key Message key
     * @param replacements Key-value pairs for placeholders
     * @return Adventure Component
     */
    public Component getComponent(String key, Object... replacements) {
        // Placeholders are filled before deserializing, so & color codes inside substituted values
        // are rendered too.
        String message = get(key, replacements);

        // Deserialize using the ampersand-based serializer
        return AMPERSAND_SERIALIZER.deserialize(message);
    }

    /**
     * Gets the current language code.
     *
     * @return Language code (e.g., "en", "es", "de")
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Gets available languages from loaded messages.
     *
     * @return Array of loaded language codes
     */
    public String[] getAvailableLanguages() {
        // Lists only codes that loaded successfully. It includes "en" even when another language
        // is active, in no fixed order.
        return messages.keySet().toArray(new String[0]);
    }

    /**
     * Check if a message key exists in the current language or English fallback.
     *
     * @param key Message key to check
     * @return true if key exists
     */
    public boolean hasKey(String key) {
        Map<String, String> langMessages = messages.get(language);
        if (langMessages != null && langMessages.containsKey(key)) {
            return true;
        }
        Map<String, String> enMessages = messages.get("en");
        return enMessages != null && enMessages.containsKey(key);
    }

    /**
     * Get list of all available language files in the external locales/ folder.
     *
     * @return Array of language codes that have files
     */
    public String[] listAvailableLanguageFiles() {
        // The .yml suffix filter excludes the .yml.bak backups. listFiles returns null if the
        // folder is missing or unreadable.
        File[] files = localesFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return new String[0];
        }
        String[] languages = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Removes every ".yml" occurrence in the name, e.g. "a.yml.yml" becomes "a".
            languages[i] = files[i].getName().replace(".yml", "");
        }
        return languages;
    }

    /**
     * Get list of bundled (default) languages that ship with the plugin JAR.
     *
     * @return Array of bundled language codes
     */
    public static String[] getBundledLanguages() {
        // A clone, so callers cannot alter the shared array that drives the export.
        return BUNDLED_LANGUAGES.clone();
    }
}
