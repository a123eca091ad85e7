// Stands in for the host's test event: the node it is about, by name and id.
package com.intellij.execution.testframework.sm.runner.events;

import org.jetbrains.annotations.NotNull;

public abstract class TreeNodeEvent {
  private final String myName;
  private final String myId;

  protected TreeNodeEvent(@NotNull String name, @NotNull String id) {
    myName = name;
    myId = id;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getId() {
    return myId;
  }
}
