package com.fenretec.inviteme.commands.debug;

import com.fenretec.inviteme.utils.Messages;

import org.bukkit.command.CommandSender;

/** Writes a section's page to the sender: labelled entries, then the footer. */
final class DebugOutput {

    private final CommandSender sender;
    private final Messages messages;

    DebugOutput(final CommandSender sender, final Messages messages) {
        this.sender = sender;
        this.messages = messages;
    }

    /**
     * One {@code label: value} line; the label is {@code debug.labels.<key>}, the
     * value may carry {@code &} colour codes.
     */
    void entry(final String key, final String value) {
        sender.sendMessage(messages.getComponent("debug.entry",
                "label", messages.get("debug.labels." + key), "value", value));
    }

    /** Closes the page. */
    void footer() {
        sender.sendMessage(messages.getComponent("debug.footer"));
    }
}
