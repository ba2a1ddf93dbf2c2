package com.fenretec.inviteme.commands.debug;

import com.fenretec.inviteme.utils.ConsoleLogger;

/** A section's one-line state: its status mark and the text beside it. */
record Summary(ConsoleLogger.Mark mark, String text) {
}
