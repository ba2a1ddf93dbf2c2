/* Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration: a configuration that
   can be saved to a file. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationOptions;

/** A configuration that can be written out as text, and saved to a file. */
public abstract class FileConfiguration extends Configuration {

    /** An empty configuration with the given options. */
    protected FileConfiguration(ConfigurationOptions options) {
        super(options);
    }

    /** Writes {@link #saveToString()} to the file (UTF-8), creating its folder if needed. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** This configuration as the file's text. */
    public abstract String saveToString();
}
