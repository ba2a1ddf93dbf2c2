/* Stand-in for Bukkit's org.bukkit.plugin.Plugin (an interface, as bStats calls it through invokeinterface); implemented by JavaPlugin. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** A loaded plugin. */
public interface Plugin {

    /** The plugin's name from its plugin.yml. */
    String getName();

    /** {@code plugins/<name>/} in the server folder. */
    File getDataFolder();

    /** The plugin's plugin.yml. */
    PluginDescriptionFile getDescription();

    /** The plugin's logger; lines print as {@code [LEVEL] [<name>] message}. */
    Logger getLogger();

    /** Whether the plugin is enabled. */
    boolean isEnabled();
}
