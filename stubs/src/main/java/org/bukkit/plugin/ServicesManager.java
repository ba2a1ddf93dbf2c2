/* Stand-in for Bukkit's org.bukkit.plugin.ServicesManager: providers registered by plugins, dropped when their plugin is disabled. */
package org.bukkit.plugin;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Lets plugins offer and find services (LuckPerms is found here). */
public class ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    /** Registers {@code provider} for {@code service}. */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    /** The highest-priority registration of {@code service} (the earliest among equals), or null. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.stream()
                .filter(p -> p.getService() == service)
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority,
                        Comparator.comparingInt(ServicePriority::ordinal)))
                .orElse(null);
    }

    /** The provider of the highest-priority registration of {@code service}, or null. */
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    /** Drops every registration made by {@code plugin}. */
    public void unregisterAll(Plugin plugin) {
        providers.removeIf(p -> p.getPlugin() == plugin);
    }
}
