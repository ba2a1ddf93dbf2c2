package com.fenretec.inviteme.utils;

/** A scheduled repeating task's display label key and interval in milliseconds. */
public record TaskInfo(String nameKey, long everyMillis) {}
