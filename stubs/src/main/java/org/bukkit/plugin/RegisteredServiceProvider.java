/* Stand-in for Bukkit's org.bukkit.plugin.RegisteredServiceProvider. */
package org.bukkit.plugin;

/** One provider registered for a service. */
public class RegisteredServiceProvider<T> {

    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;

    /**
     * Unlike Bukkit's, this keeps no priority and gives no ordering.
     */
    public RegisteredServiceProvider(Class<T> service, T provider, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.plugin = plugin;
    }

    /** The service the provider was registered for. */
    public Class<T> getService() {
        return service;
    }

    /** The provider itself. */
    public T getProvider() {
        return provider;
    }

    /** The plugin that registered it. */
    public Plugin getPlugin() {
        return plugin;
    }
}
