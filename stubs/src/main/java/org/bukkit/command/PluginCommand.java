/* Stand-in for Bukkit's org.bukkit.command.PluginCommand: a plugin.yml command run through the executor and completer the plugin sets. */
package org.bukkit.command;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A command owned by a plugin. */
public class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, List<String> aliases, String permission, Plugin owner) {
        super(name, usage, aliases, permission);
        this.owner = owner;
    }

    /** Sets what runs the command. */
    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** Sets what completes the command's arguments. */
    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** The plugin that declared the command. */
    public Plugin getPlugin() {
        return owner;
    }

    /**
     * Checks the command's permission, runs the executor and, when it returns false,
     * sends the usage with {@code <command>} replaced by the label.
     */
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owner.getName() + " - plugin is disabled.");
        }
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        boolean success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    /** The completer's answer; without a completer (or when it returns null) the matching online player names. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        if (completions != null) {
            return completions;
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(last))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());
    }
}
