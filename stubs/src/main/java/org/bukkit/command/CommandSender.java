/* Stand-in for Bukkit's org.bukkit.command.CommandSender: a Player or the console. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/** Who runs a command; receives messages and has permissions. */
public interface CommandSender extends Audience {

    /** The sender's name ({@code CONSOLE} for the console). */
    String getName();

    /** Whether the sender has the permission node. */
    boolean hasPermission(String name);

    /** Sends a message; legacy {@code §} codes are dropped when it is printed. */
    void sendMessage(String message);

    /** Sends a component message. */
    @Override
    void sendMessage(Component message);
}
