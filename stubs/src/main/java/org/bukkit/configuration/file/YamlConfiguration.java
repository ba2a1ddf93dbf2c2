/* Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration: a configuration read
   from and written as YAML with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A YAML configuration. Nested mappings become sections; saving writes block-style YAML,
 * with the defaults merged in (in the defaults' order) when {@code options().copyDefaults()} is on.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    /** An empty configuration. */
    public YamlConfiguration() {
        super(new YamlConfigurationOptions());
    }

    @Override
    public YamlConfigurationOptions options() {
        return (YamlConfigurationOptions) super.options();
    }

    // ── Loading ───────────────────────────────────────────────────────────────

    /** Reads the file; a missing file gives an empty configuration, a bad one too (with a warning). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) {
            return config;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            config.read(reader);
        } catch (IOException | YAMLException | IllegalArgumentException e) {
            LOGGER.warning("Cannot load " + file + ": " + e.getMessage());
            return new YamlConfiguration();
        }
        return config;
    }

    /** Reads the text; bad text gives an empty configuration (with a warning). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            config.read(reader);
        } catch (IOException | YAMLException | IllegalArgumentException e) {
            LOGGER.warning("Cannot load configuration from stream: " + e.getMessage());
            return new YamlConfiguration();
        }
        return config;
    }

    private void read(Reader reader) {
        Object top = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (top == null) {
            return; // an empty document is an empty configuration
        }
        if (!(top instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("the top level is not a mapping");
        }
        fill(this, map);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    // ── Saving ────────────────────────────────────────────────────────────────

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setSplitLines(false);
        Map<String, Object> values = toMap(this, options().copyDefaults() ? getDefaults() : null);
        String text = values.isEmpty() ? "" : new Yaml(dumperOptions).dump(values);

        StringBuilder out = new StringBuilder();
        if (options().header() != null) {
            for (String line : options().header().split("\n", -1)) {
                out.append("# ").append(line).append('\n');
            }
            out.append('\n');
        }
        return out.append(text).toString();
    }

    /**
     * Plain nested maps of the section's own values; with defaults, the defaults' keys come
     * first (in their order) and take the default value where the section has none.
     */
    private static Map<String, Object> toMap(ConfigurationSection section, ConfigurationSection defaults) {
        Set<String> keys = new LinkedHashSet<>();
        if (defaults != null) {
            keys.addAll(defaults.getKeys(false));
        }
        if (section != null) {
            keys.addAll(section.getKeys(false));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : keys) {
            Object value = section == null ? null : section.get(key, null);
            Object def = defaults == null ? null : defaults.get(key, null);
            if (value instanceof ConfigurationSection || (value == null && def instanceof ConfigurationSection)) {
                result.put(key, toMap(value instanceof ConfigurationSection s ? s : null,
                        def instanceof ConfigurationSection d ? d : null));
            } else {
                result.put(key, value != null ? value : def);
            }
        }
        return result;
    }
}
