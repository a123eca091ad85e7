// Stands in for the host's event that a test has ended, with its duration.
package com.intellij.execution.testframework.sm.runner.events;

import org.jetbrains.annotations.NotNull;

public class TestFinishedEvent extends TreeNodeEvent {
  private final long myDuration;

  public TestFinishedEvent(@NotNull String name, @NotNull String id, long duration) {
    super(name, id);
    myDuration = duration;
  }

  public long getDuration() {
    return myDuration;
  }
}
