/* Stand-in for Bukkit's org.bukkit.configuration.Configuration (an interface in Bukkit,
   implemented by MemoryConfiguration): the root section, with defaults and options. */
package org.bukkit.configuration;

/**
 * The root of a configuration: holds an optional defaults configuration, which the getters
 * without a default fall back to, and the options.
 */
public class Configuration extends ConfigurationSection {

    private final ConfigurationOptions options;
    private Configuration defaults;

    /** An empty configuration with plain options. */
    public Configuration() {
        this(new ConfigurationOptions());
    }

    /** An empty configuration with the given options (subclasses pass their own kind). */
    protected Configuration(ConfigurationOptions options) {
        this.options = options;
    }

    /** Sets one default value, creating the defaults configuration when there is none. */
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new Configuration();
        }
        defaults.set(path, value);
    }

    /** Replaces the defaults configuration. */
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    /** The defaults configuration, or null. */
    public Configuration getDefaults() {
        return defaults;
    }

    /** This configuration's options. */
    public ConfigurationOptions options() {
        return options;
    }
}
