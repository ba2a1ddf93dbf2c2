/* Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfigurationOptions: copyDefaults
   and the header written at the top of the saved file. */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

/** Options of a {@link YamlConfiguration}. */
public class YamlConfigurationOptions extends ConfigurationOptions {

    private String header;

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    /** The header written as {@code #} comment lines at the top of the saved file, or null. */
    public String header() {
        return header;
    }

    /** Sets the header written as {@code #} comment lines at the top of the saved file. */
    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
