// Stands in for the host's event that a test or suite starts below its parent node.
package com.intellij.execution.testframework.sm.runner.events;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestStartedEvent extends TreeNodeEvent {
  private final String myParentId;
  private final String myLocationUrl;

  public TestStartedEvent(@NotNull String name, @NotNull String id, @NotNull String parentId, @Nullable String locationUrl) {
    super(name, id);
    myParentId = parentId;
    myLocationUrl = locationUrl;
  }

  @NotNull
  public String getParentId() {
    return myParentId;
  }

  @Nullable
  public String getLocationUrl() {
    return myLocationUrl;
  }
}
