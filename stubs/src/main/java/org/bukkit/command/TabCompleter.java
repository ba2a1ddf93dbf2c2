/* Stand-in for Bukkit's org.bukkit.command.TabCompleter (the plugin implements it). */
package org.bukkit.command;

import java.util.List;

/** Suggests completions for a command's last argument. */
public interface TabCompleter {

    /** The completions, or null for the server's default (online player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
