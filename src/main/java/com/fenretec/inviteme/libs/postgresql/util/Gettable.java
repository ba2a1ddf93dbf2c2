/*
 * Declares a single lookup that takes a non-null key and returns a value that may be null.
 */
package com.fenretec.inviteme.libs.postgresql.util;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Simple key/value interface.
 */
public interface Gettable<K extends @NonNull Object, V extends @NonNull Object> {

  @Nullable V get(K key);
}
