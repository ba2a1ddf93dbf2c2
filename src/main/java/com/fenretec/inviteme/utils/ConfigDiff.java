package com.fenretec.inviteme.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Pure helpers for diffing a configuration against its defaults: leaf keys
 * whose value differs are reported (with sensitive values masked), and keys
 * that have no default are listed as unknown.
 */
public final class ConfigDiff {

    /** A config key whose value differs from its default. */
    public record Change(String key, String value) {}

    /** The outcome of comparing a config against its defaults. */
    public record Result(List<Change> changed, List<String> unknown) {}

    /** Leaf keys whose *name* marks them as secrets, wherever they appear. */
    private static final Set<String> SENSITIVE_KEY_NAMES = Set.of("password", "host", "username", "user", "database", "url", "api-key");

    /** Keys that may appear in the file without a default. */
    private static final Set<String> HIDDEN_KEYS = Set.of("debug");

    /**
     * Sections whose children are user-chosen keys with no default entry, so
     * their children are never reported as unknown.
     */
    private static final List<String> FREE_FORM_SECTIONS = List.of(
            "luckperms.group-limits.",
            "mutual-invite-boost.radius.custom-worlds.",
            "plugin-xp-slots.levels.");

    /** What a sensitive value is printed as. */
    public static final String MASK = "***";

    private ConfigDiff() {}

    /**
     * Whether a key's value must not be reported: anything under
     * {@code webhooks.}, or a leaf whose name marks it as a secret.
     */
    public static boolean isSensitiveKey(String key) {
        String lower = key.toLowerCase();
        // The webhooks prefix is matched case-insensitively, and every key beneath it is masked.
        if (lower.startsWith("webhooks.")) {
            return true;
        }
        // The leaf is the text after the last dot, e.g. "storage.remote.password" gives "password"
        // and "Storage.Remote.Host" gives "host". Both are masked.
        String leaf = key.contains(".")
                ? key.substring(key.lastIndexOf('.') + 1).toLowerCase()
                : lower;
        return SENSITIVE_KEY_NAMES.contains(leaf);
    }

    /**
     * Compares every leaf key of {@code config} with {@code defaults}, in
     * sorted key order.
     */
    public static Result diff(ConfigurationSection config, ConfigurationSection defaults) {
        List<Change> changed = new ArrayList<>();
        List<String> unknown = new ArrayList<>();

        // A TreeSet gives sorted, repeatable output whatever order the config returns its keys in.
        for (String key : new TreeSet<>(config.getKeys(true))) {
            if (config.isConfigurationSection(key)) {
                continue; // sections carry no value of their own
            }
            Object loadedValue = config.get(key);
            if (!defaults.contains(key) && !isExpected(key)) {
                // A key with no default is likely a typo
                unknown.add(key);
                continue;
            }
            if (!Objects.equals(loadedValue, defaults.get(key))) {
                changed.add(new Change(key, isSensitiveKey(key) ? MASK : String.valueOf(loadedValue)));
            }
        }
        return new Result(changed, unknown);
    }

    /**
     * A key that legitimately exists in the file without a default entry:
     * a hidden toggle, or a child of a user-defined section.
     */
    private static boolean isExpected(String key) {
        // HIDDEN_KEYS must match the whole key, so only a top-level "debug" passes. The section
        // prefixes end in ".", so "plugin-xp-slots.levels.5" matches while the section key itself
        // does not.
        return HIDDEN_KEYS.contains(key)
                || FREE_FORM_SECTIONS.stream().anyMatch(key::startsWith);
    }
}
