package com.jetbrains.cidr.execution.testing;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class CidrTestScopeElementImpl implements CidrTestScopeElement {
  /** A separator only where a new {@code kind:} part begins, so names keep their own "/". */
  private static final Pattern PART_START = Pattern.compile(Pattern.quote(SEPARATOR) + "(?=[A-Za-z]+:)");

  @NotNull
  public static List<String> splitPath(@NotNull String path) {
    // "suite:Words/Param/test:Short/1" splits into "suite:Words/Param" and "test:Short/1".
    return Arrays.asList(PART_START.split(path));
  }
}
