/* Stand-in for Bukkit's org.bukkit.command.Command: a command declared in a plugin.yml. */
package org.bukkit.command;

import java.util.List;

/** A named command with its plugin.yml usage, aliases and permission. */
public abstract class Command {

    private final String name;
    private final String usage;
    private final List<String> aliases;
    private final String permission;

    protected Command(String name, String usage, List<String> aliases, String permission) {
        this.name = name;
        this.usage = usage;
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
    }

    /** The command's name. */
    public String getName() {
        return name;
    }

    /** The plugin.yml {@code usage:} (empty when not given). */
    public String getUsage() {
        return usage;
    }

    /** The plugin.yml {@code aliases:}. */
    public List<String> getAliases() {
        return aliases;
    }

    /** The plugin.yml {@code permission:}, or null. */
    public String getPermission() {
        return permission;
    }
}
