// Stands in for the host's event that a node printed text on its stdout or stderr.
package com.intellij.execution.testframework.sm.runner.events;

import org.jetbrains.annotations.NotNull;

public class TestOutputEvent extends TreeNodeEvent {
  private final String myText;
  private final boolean myStdOut;

  public TestOutputEvent(@NotNull String name, @NotNull String id, @NotNull String text, boolean stdOut) {
    super(name, id);
    myText = text;
    myStdOut = stdOut;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  public boolean isStdOut() {
    return myStdOut;
  }
}
