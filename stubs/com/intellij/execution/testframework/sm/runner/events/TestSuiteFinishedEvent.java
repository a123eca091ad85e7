// Stands in for the host's event that a suite has ended.
package com.intellij.execution.testframework.sm.runner.events;

import org.jetbrains.annotations.NotNull;

public class TestSuiteFinishedEvent extends TreeNodeEvent {
  public TestSuiteFinishedEvent(@NotNull String name, @NotNull String id) {
    super(name, id);
  }
}
