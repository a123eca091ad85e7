// Stands in for the host's event that a node is ignored.
package com.intellij.execution.testframework.sm.runner.events;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestIgnoredEvent extends TreeNodeEvent {
  /**
   * This stub drops the comment and stack trace, which the host's event keeps and returns.
   */
  public TestIgnoredEvent(@NotNull String name, @NotNull String id, @Nullable String comment, @Nullable String stacktrace) {
    super(name, id);
  }
}
