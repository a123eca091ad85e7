// Stands in for the host's event that a test has failed.
package com.intellij.execution.testframework.sm.runner.events;

import org.jetbrains.annotations.NotNull;

public class TestFailedEvent extends TreeNodeEvent {
  public TestFailedEvent(@NotNull String name, @NotNull String id) {
    super(name, id);
  }
}
