/* Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta: the plugin.yml values that are read. */
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** A plugin's description as read from its plugin.yml. */
public interface PluginMeta {

    /** The {@code version:} of the plugin. */
    String getVersion();

    /** The {@code author:} and {@code authors:} entries, in that order. */
    List<String> getAuthors();
}
