package com.fenretec.inviteme.commands.debug;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.utils.Durations;
import com.fenretec.inviteme.utils.Messages;

import org.bukkit.command.CommandSender;

/**
 * One section of {@code /im debug}: a one-line summary under the full report,
 * and its own page under {@code /im debug <name>}.
 */
abstract class DebugSection {

    /** The plugin whose live state the section reads. */
    final InviteMe plugin;

    DebugSection(final InviteMe plugin) {
        this.plugin = plugin;
    }

    /** The section's name, as typed after {@code /im debug}. */
    abstract String name();

    /** The section's state in one line, for the overview. */
    abstract Summary summary(Overview overview);

    /** Prints the section's entries through {@code out}, ending with its footer. */
    abstract void show(CommandSender sender, DebugOutput out);

    /** The plugin's current messages (replaced on reload). */
    final Messages messages() {
        return plugin.getMessages();
    }

    /**
     * A point in time for an entry: the configured date with how long ago or how
     * far ahead it is; {@code debug.never} for 0.
     */
    final String when(final long epochMillis) {
        if (epochMillis == 0L) return messages().get("debug.never");
        final long now = System.currentTimeMillis();
        final String date = plugin.getDateTimeFormatConfig().formatDate(epochMillis / 1000L);
        return epochMillis <= now
                ? messages().get("debug.when_past", "date", date, "time", Durations.format(now - epochMillis))
                : messages().get("debug.when_future", "date", date, "time", Durations.format(epochMillis - now));
    }
}
