/* Stand-in for Bukkit's org.bukkit.plugin.ServicesManager: providers registered by plugins, dropped when their plugin is disabled. */
package org.bukkit.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Lets plugins offer and find services (LuckPerms is found here). */
public class ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    /** Registers {@code provider} for {@code service} (all at {@link ServicePriority#Normal}, the only priority). */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, plugin));
    }

    /** The earliest registration of {@code service} (the highest priority: all have the same), or null. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.stream()
                .filter(p -> p.getService() == service)
                .findFirst()
                .orElse(null);
    }

    /** Drops every registration made by {@code plugin}. */
    public void unregisterAll(Plugin plugin) {
        providers.removeIf(p -> p.getPlugin() == plugin);
    }
}
