// Stands in for the host's array helpers: the one the converter calls.
package com.intellij.util;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class ArrayUtil {
  @NotNull
  public static String[] toStringArray(@NotNull Collection<String> collection) {
    return collection.toArray(new String[0]);
  }
}
