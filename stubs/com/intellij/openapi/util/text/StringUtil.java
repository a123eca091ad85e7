// Stands in for the host's string helpers: the one the converter calls.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringUtil {
  @NotNull
  public static String notNullize(@Nullable String s) {
    return s == null ? "" : s;
  }
}
