/* Stand-in for Bukkit's org.bukkit.plugin.PluginManager: the loaded plugins, enabling and disabling them, their
   @EventHandler registrations and the permission defaults declared in their plugin.yml files. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugins, events and permission defaults of the server. */
public class PluginManager {

    /** One {@link EventHandler} method of a registered listener. */
    private record Registration(Listener listener, Plugin plugin, Method method, Class<?> eventType,
                                EventPriority priority) {
    }

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    // ── Plugins ───────────────────────────────────────────────────────────────

    /** The plugin with this name, or null. */
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The loaded plugins in load order. */
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /** Whether the plugin with this name is loaded and enabled. */
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Enables the plugin; a failing onEnable is logged and the plugin disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName()
                    + " v" + plugin.getDescription().getVersion(), t);
            disablePlugin(plugin);
        }
    }

    /** Disables the plugin (onDisable), cancels its tasks and drops its listeners and services. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName()
                        + " v" + plugin.getDescription().getVersion(), t);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        registrations.removeIf(r -> r.plugin() == plugin);
    }

    // ── Events ────────────────────────────────────────────────────────────────

    /** Registers every {@link EventHandler} method (public, inherited or the class's own) of {@code listener}. */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe("Attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            registrations.add(new Registration(listener, plugin, method, method.getParameterTypes()[0],
                    handler.priority()));
        }
    }

    /**
     * Passes the event to the matching handlers from NORMAL to MONITOR (registration order within a priority);
     * a handler that throws is logged and the others still run.
     */
    public void callEvent(Event event) {
        List<Registration> matching = new ArrayList<>();
        for (Registration r : registrations) {
            if (r.eventType().isInstance(event)) {
                matching.add(r);
            }
        }
        matching.sort(Comparator.comparing(Registration::priority));
        for (Registration r : matching) {
            if (!r.plugin().isEnabled()) {
                continue;
            }
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + r.plugin().getName() + " v" + r.plugin().getDescription().getVersion(),
                        e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ── Stand-in (not Paper API) ──────────────────────────────────────────────

    /** Adds a constructed plugin: registers its plugin.yml commands and permission defaults (first declaration wins). */
    public void addPlugin(Plugin plugin) {
        if (getPlugin(plugin.getName()) != null) {
            throw new IllegalStateException("A plugin named " + plugin.getName() + " is already loaded");
        }
        plugins.add(plugin);
        PluginDescriptionFile description = plugin.getDescription();
        description.permissionDefaults().forEach(permissionDefaults::putIfAbsent);
        description.getCommands().forEach((name, entries) -> {
            Object aliases = entries.get("aliases");
            List<String> aliasList = aliases instanceof List<?> list
                    ? list.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases));
            Object usage = entries.get("usage");
            Object permission = entries.get("permission");
            server.registerCommand(new PluginCommand(name, usage == null ? "" : String.valueOf(usage), aliasList,
                    permission == null ? null : String.valueOf(permission), plugin));
        });
    }

    /** Drops every handler of {@code listener} (HandlerList.unregisterAll). */
    public void unregisterEvents(Listener listener) {
        registrations.removeIf(r -> r.listener() == listener);
    }

    /** The plugin.yml {@code default:} of a permission node, or null when no plugin declares it. */
    public String permissionDefault(String node) {
        return permissionDefaults.get(node);
    }
}
