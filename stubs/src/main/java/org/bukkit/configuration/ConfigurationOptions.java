/* Stand-in for Bukkit's org.bukkit.configuration.ConfigurationOptions: the options of a
   Configuration (only copyDefaults). */
package org.bukkit.configuration;

/** Options of a {@link Configuration}. */
public class ConfigurationOptions {

    private boolean copyDefaults;

    /** Whether saving also writes the defaults for the keys the configuration lacks. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** Sets whether saving also writes the defaults for the keys the configuration lacks. */
    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
