/* Stand-in for Bukkit's org.bukkit.command.ConsoleCommandSender: the server console; its messages are printed as plain text. */
package org.bukkit.command;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import standin.StandInServer;

/** The console: has every permission and prints what it is sent. */
public class ConsoleCommandSender implements CommandSender {

    private final Consumer<String> printer;

    /** A console that prints through {@code printer}. */
    public ConsoleCommandSender(Consumer<String> printer) {
        this.printer = printer;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.plainLines(message).forEach(printer);
    }

    @Override
    public void sendMessage(Component message) {
        StandInServer.plainLines(message).forEach(printer);
    }
}
