package com.jetbrains.cidr.execution.testing;

import org.jetbrains.annotations.NonNls;

/** An element of a test path; a path's {@code kind:name} parts are joined by {@link #SEPARATOR}. */
public interface CidrTestScopeElement {
  /**
   * Names may hold this character too, as in "Words/Param", so paths split only where a kind part
   * begins.
   */
  @NonNls String SEPARATOR = "/";
}
