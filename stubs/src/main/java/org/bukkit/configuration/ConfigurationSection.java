/* Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection (an interface in Bukkit,
   implemented by MemorySection): a section of a configuration, with dotted paths and the
   root configuration's defaults as fallback. */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: keys in insertion order, each holding a value or a child section.
 * Paths are dotted ({@code a.b.c}). Getters without a default fall back to the root
 * configuration's defaults; getters with a default return that default instead.
 */
public class ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    /** This section's path from the root; empty for the root itself. */
    private final String path;

    /** Creates the root section; only {@link Configuration} calls this. */
    ConfigurationSection() {
        this.root = (Configuration) this;
        this.path = "";
    }

    private ConfigurationSection(Configuration root, String path) {
        this.root = root;
        this.path = path;
    }

    // ── Keys and sections ─────────────────────────────────────────────────────

    /** The keys of this section in insertion order; with {@code deep}, also the children's keys as dotted paths. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String childKey : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + childKey);
                }
            }
        }
        return keys;
    }

    /** Whether the path holds a value here or in the defaults. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /** Whether the path holds a value in this configuration itself (defaults not consulted). */
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    /** Whether the path (here or in the defaults) is a section. */
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The section at the path (here, else in the defaults), or null. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** Creates an empty section at the path, replacing what was there. */
    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection(root, fullPath(path));
        set(path, section);
        return section;
    }

    // ── Values ────────────────────────────────────────────────────────────────

    /** The value at the path, else the default's value, else null. */
    public Object get(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value;
        }
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath(path));
    }

    /** The value at the path in this configuration, else {@code def} (defaults not consulted). */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value != null ? value : def;
        }
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1), def)
                : def;
    }

    /** Sets the value at the path, creating sections on the way; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value);
            }
            return;
        }
        String key = path.substring(0, dot);
        ConfigurationSection child = map.get(key) instanceof ConfigurationSection section ? section : null;
        if (child == null) {
            if (value == null) {
                return;
            }
            child = createSection(key);
        }
        child.set(path.substring(dot + 1), value);
    }

    // ── Typed getters ─────────────────────────────────────────────────────────

    /** The value as text, else the default's, else null. */
    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    /** The value as text, else {@code def}. */
    public String getString(String path, String def) {
        Object value = get(path, null);
        return value != null ? value.toString() : def;
    }

    /** The number as an int, else the default's, else 0. */
    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    /** The number as an int, else {@code def}. */
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number number ? number.intValue() : def;
    }

    /** The number as a long, else the default's, else 0. */
    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0;
    }

    /** The number as a double, else {@code def}. */
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number number ? number.doubleValue() : def;
    }

    /** The boolean, else {@code def}. */
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean bool ? bool : def;
    }

    /** The list, else the default's, else null. */
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String fullPath(String path) {
        return this.path.isEmpty() ? path : this.path + "." + path;
    }
}
