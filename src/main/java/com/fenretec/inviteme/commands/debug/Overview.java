package com.fenretec.inviteme.commands.debug;

/**
 * State shared by the section summaries of one {@code /im debug} run. Built once
 * per run and handed to every section; the version section reads nothing from it.
 */
final class Overview {
}
