/* Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: a plugin.yml read with SnakeYAML. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The values of a plugin.yml: name, version, main class, authors, commands and permissions. */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    /** Reads a plugin.yml; {@code name:} and {@code main:} are required. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Map<String, Object> map = new Yaml().load(reader);
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs name: and main:");
        }
        name = String.valueOf(map.get("name"));
        main = String.valueOf(map.get("main"));
        version = map.get("version") == null ? "" : String.valueOf(map.get("version"));
        if (map.get("author") != null) {
            authors.add(String.valueOf(map.get("author")));
        }
        if (map.get("authors") instanceof List<?> list) {
            list.forEach(a -> authors.add(String.valueOf(a)));
        }
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> commands.put(String.valueOf(k),
                    v instanceof Map<?, ?> m ? new LinkedHashMap<>((Map<String, Object>) m) : new LinkedHashMap<>()));
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> {
                Object def = v instanceof Map<?, ?> m ? m.get("default") : null;
                permissionDefaults.put(String.valueOf(k), def == null ? "op" : String.valueOf(def));
            });
        }
    }

    /** The plugin's {@code name:}. */
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    /** The fully qualified name of the plugin's main class. */
    public String getMain() {
        return main;
    }

    @Override
    public List<String> getAuthors() {
        return List.copyOf(authors);
    }

    /** Each command's name with its plugin.yml entries ({@code usage}, {@code aliases}, {@code permission}, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    // ── Stand-in (not Paper API) ──────────────────────────────────────────────

    /** Each declared permission node with its {@code default:} ({@code true}, {@code false}, {@code op}, {@code not op}; op when not given). */
    public Map<String, String> permissionDefaults() {
        return permissionDefaults;
    }
}
