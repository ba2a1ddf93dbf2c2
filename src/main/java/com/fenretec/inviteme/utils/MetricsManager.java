package com.fenretec.inviteme.utils;

import com.fenretec.inviteme.InviteMe;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;

/**
 * bStats metrics manager.
 * Registers the plugin with bStats and adds custom usage charts.
 */
public class MetricsManager {

    // bStats plugin ID
    private static final int PLUGIN_ID = 32206;

    private final Metrics metrics;

    /**
     * Initialize bStats metrics for the plugin.
     * @param plugin The plugin instance
     */
    public MetricsManager(InviteMe plugin) {
        // The local m exists so the final field is assigned exactly once on either path.
        Metrics m;
        try {
            // Chart suppliers are lambdas that read the config each time bStats collects, not once
            // here, so values changed later are the ones reported.
            m = new Metrics(plugin, PLUGIN_ID);

            // Custom charts

            // Which storage backend is being used
            m.addCustomChart(new SimplePie("storage_backend", () ->
                    plugin.getConfig().getString("storage.type", "sqlite")
            ));

            // Which access control mode is being used
            m.addCustomChart(new SimplePie("access_control_mode", () ->
                    plugin.getConfig().getString("access-control-mode", "native")
            ));

            // Whether LuckPerms integration is enabled
            m.addCustomChart(new SimplePie("luckperms_enabled", () ->
                    plugin.isLuckPermsEnabled() ? "enabled" : "disabled"
            ));

            // Whether mutual invite boost is enabled
            m.addCustomChart(new SimplePie("mutual_boost_enabled", () ->
                    plugin.getConfig().getBoolean("mutual-invite-boost.enabled", true) ? "enabled" : "disabled"
            ));

            // Which language is being used
            m.addCustomChart(new SimplePie("language", () ->
                    plugin.getConfig().getString("language", "en")
            ));

            // Plugin-managed XP slots enabled?
            m.addCustomChart(new SimplePie("plugin_xp_slots", () ->
                    plugin.getConfig().getBoolean("plugin-xp-slots.enabled", false) ? "enabled" : "disabled"
            ));

        } catch (IllegalStateException e) {
            // Thrown when the bStats classes are not relocated; metrics are skipped
            // and only logged at fine level.
            plugin.getLogger().fine("bStats metrics skipped (classes not relocated — likely a test environment)");
            // No charts are registered on this path; metrics stays null.
            m = null;
        }
        this.metrics = m;
    }
}
