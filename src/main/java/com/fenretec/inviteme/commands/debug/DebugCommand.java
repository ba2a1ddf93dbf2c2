package com.fenretec.inviteme.commands.debug;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.utils.Messages;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /im debug [section]}: without a section the full report followed by one
 * summary line per section; with one, that section's page; an unknown name lists
 * the sections.
 */
@SuppressWarnings("NullableProblems")
public class DebugCommand implements CommandExecutor {

    /** The section names, as {@code /im debug <section>} takes them. */
    public static final List<String> SECTIONS = List.of("version");

    private final InviteMe plugin;
    private final com.fenretec.inviteme.commands.DebugCommand report;
    private final List<DebugSection> sections;

    public DebugCommand(InviteMe plugin) {
        this.plugin = plugin;
        this.report = new com.fenretec.inviteme.commands.DebugCommand(plugin);
        this.sections = List.of(new VersionSection(plugin));
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        Messages messages = plugin.getMessages();

        if (args.length == 0) {
            report.onCommand(sender, command, label, args);
            Overview overview = new Overview();
            sender.sendMessage(messages.getComponent("debug.section_sections"));
            for (DebugSection section : sections) {
                Summary summary = section.summary(overview);
                sender.sendMessage(messages.getComponent("debug.summary",
                        "mark", mark(summary), "section", section.name(), "text", summary.text()));
            }
            return true;
        }

        for (DebugSection section : sections) {
            if (section.name().equalsIgnoreCase(args[0])) {
                sender.sendMessage(messages.getComponent("debug.section_title", "section", section.name()));
                section.show(sender, new DebugOutput(sender, messages));
                return true;
            }
        }

        sender.sendMessage(messages.getComponent("debug.unknown_section",
                "section", args[0], "sections", String.join(", ", SECTIONS)));
        return true;
    }

    /** The coloured status mark, drawn as the console's status lines draw it. */
    private static String mark(Summary summary) {
        return switch (summary.mark()) {
            case OK -> "&a\u2713";
            case OFF -> "&7-";
            case WARN -> "&e!";
        };
    }
}
