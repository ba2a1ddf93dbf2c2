/*
 * Renders the update-checker part of the debug command from the plugin's current update status,
 * both as a one-line summary with a status mark and as a detailed list. Both paths fetch a fresh
 * status on each call and share the same description text, so the summary and the detail header
 * agree.
 */
package com.fenretec.inviteme.commands.debug;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.TaskScheduler;
import com.fenretec.inviteme.utils.BackgroundSummary;
import com.fenretec.inviteme.utils.ConsoleLogger;
import com.fenretec.inviteme.utils.VersionChecker;

import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;

/** Update-checker section: the checker's state, the last and next check, the notify filter and any error. */
final class VersionSection extends DebugSection {

    VersionSection(final InviteMe plugin) {
        super(plugin);
    }

    @Override
    String name() {
        return "version";
    }

    @Override
    Summary summary(final Overview overview) {
        final VersionChecker.UpdateStatus status = plugin.getUpdateStatus();
        // DISABLED maps to OFF before anything else is checked; otherwise OK needs both no error
        // and no pending update, so either one alone yields WARN.
        final ConsoleLogger.Mark mark = status.state() == VersionChecker.State.DISABLED
                ? ConsoleLogger.Mark.OFF
                : status.error() == null && !status.updateAvailable() ? ConsoleLogger.Mark.OK : ConsoleLogger.Mark.WARN;
        return new Summary(mark, BackgroundSummary.describeVersion(messages(), status));
    }

    @Override
    void show(final CommandSender sender, final DebugOutput out) {
        final VersionChecker.UpdateStatus status = plugin.getUpdateStatus();
        out.entry("status", BackgroundSummary.describeVersion(messages(), status));
        // A disabled checker shows only its status line, but the footer is still written before
        // returning.
        if (status.state() == VersionChecker.State.DISABLED) { out.footer(); return; }

        out.entry("last_check", when(status.checkedAt()));
        final TaskScheduler tasks = plugin.getTaskScheduler();
        // A missing scheduler and an unscheduled check both give 0, which selects text instead of
        // a timestamp; an interval of zero or less means startup-only, hence "once" rather than
        // "never".
        final long nextCheckAt = tasks != null ? tasks.getNextUpdateCheckAt() : 0L;
        final boolean startupOnly = plugin.getConfig().getInt("version-checker.interval-hours", 24) <= 0;
        out.entry("next_check",
                nextCheckAt > 0 ? when(nextCheckAt) : messages().get(startupOnly ? "debug.once" : "debug.never"));
        // which version types are enabled for update notifications
        final Set<String> enabled = VersionChecker.parseAllowedTypes(plugin.getConfig().getList("version-checker.notify-for"));
        // Each known type gets a green check or grey cross, then white again, joined as "A ✓ | B
        // ✗".
        out.entry("notify_for", VersionChecker.VERSION_TYPES.stream()
                .map(t -> t + (enabled.contains(t) ? " &#55FF55\u2713&#FFFFFF" : " &#888888\u2717&#FFFFFF"))
                .collect(Collectors.joining(" | ")));
        if (status.error() != null) out.entry("error", status.error());
        if (status.bestVersion() != null) sender.sendMessage(VersionChecker.downloadLink(messages(), status.bestVersion()));
        out.footer();
    }
}
