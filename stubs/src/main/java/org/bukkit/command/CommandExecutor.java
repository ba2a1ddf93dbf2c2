/* Stand-in for Bukkit's org.bukkit.command.CommandExecutor (the plugin implements it). */
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    /**
     * Runs the command.
     *
     * @return false to have the command's usage sent to the sender
     */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
