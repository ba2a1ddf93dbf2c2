/* Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: data folder, config.yml with the jar's copy as defaults,
   resources, commands, description and logger of a plugin loaded by standin.StandInServer. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base class of a plugin's main class. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URL resourceBase;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /** Called when the plugin is enabled. */
    public void onEnable() {
    }

    /** Called when the plugin is disabled. */
    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Enables ({@link #onEnable()}) or disables ({@link #onDisable()}) the plugin when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    // ── Description ───────────────────────────────────────────────────────────

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    /** The plugin.yml values (version, authors). */
    public final PluginMeta getPluginMeta() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    /** The server the plugin runs on. */
    public final Server getServer() {
        return server;
    }

    /** The plugin's command {@code name} (or alias) from its plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    // ── Resources and config.yml ──────────────────────────────────────────────

    /**
     * A file from the plugin's own jar (or classes folder), or null when it has none.
     * Without a known location (a plugin.yml given as text) the plugin's class loader is asked.
     */
    public InputStream getResource(String filename) {
        try {
            if (resourceBase == null) {
                return getClass().getClassLoader().getResourceAsStream(filename);
            }
            URL url = URI.create(resourceBase.toString() + filename).toURL();
            return url.openStream();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** {@code config.yml} of the data folder, with the plugin's own config.yml as its defaults (loaded on first use). */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads {@code config.yml} of the data folder again, with the plugin's own config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    /** Writes {@link #getConfig()} to {@code config.yml} of the data folder. */
    public void saveConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            getConfig().save(file);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + file, e);
        }
    }

    /** Copies the plugin's own config.yml into the data folder unless a config.yml is already there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, e);
        }
    }

    // ── Stand-in (not Paper API) ──────────────────────────────────────────────

    /**
     * Called once by the stand-in server right after construction.
     *
     * @param resourceBase the URL of the folder or jar root holding the plugin.yml
     *                     (resources are looked up there), or null
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder,
                           URL resourceBase, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.resourceBase = resourceBase;
        this.logger = logger;
    }
}
