package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.util.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A node's meta info, as {@code name=value}; none where the value is missing. */
public class CidrMetaParam {
  @Nullable
  public static String serialize(@NotNull Pair<String, String> param) {
    // An empty value still gives "name="; only a null value gives no entry.
    return param.second == null ? null : param.first + "=" + param.second;
  }
}
