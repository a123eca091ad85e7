// Stands in for the host's node of the test results tree: a suite or a test, its state,
// duration and output.
package com.intellij.execution.testframework.sm.runner;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SMTestProxy {
  public enum State { NOT_RUN, RUNNING, PASSED, FAILED, IGNORED }

  private final String myName;
  private final String myLocationUrl;
  private final List<SMTestProxy> myChildren = new ArrayList<>();
  private final StringBuilder myOutput = new StringBuilder();
  private final StringBuilder myErrorOutput = new StringBuilder();
  private State myState = State.NOT_RUN;
  private Long myDuration;

  public SMTestProxy(@NotNull String name, @Nullable String locationUrl) {
    myName = name;
    myLocationUrl = locationUrl;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getLocationUrl() {
    return myLocationUrl;
  }

  @NotNull
  public List<SMTestProxy> getChildren() {
    return myChildren;
  }

  public boolean isLeaf() {
    return myChildren.isEmpty();
  }

  public boolean isIgnored() {
    return myState == State.IGNORED;
  }

  /** A node shows failed when it or any node below it failed. */
  @NotNull
  public State getState() {
    for (SMTestProxy child : myChildren) {
      if (child.getState() == State.FAILED) return State.FAILED;
    }
    return myState;
  }

  @Nullable
  public Long getDuration() {
    return myDuration;
  }

  @NotNull
  public String getOutput() {
    return myOutput.toString();
  }

  @NotNull
  public String getErrorOutput() {
    return myErrorOutput.toString();
  }

  void setStarted() {
    myState = State.RUNNING;
  }

  void setFinished(@Nullable Long duration) {
    if (myState == State.RUNNING) myState = State.PASSED;
    myDuration = duration;
  }

  void setState(@NotNull State state) {
    myState = state;
  }

  void addOutput(@NotNull String text, boolean stdOut) {
    (stdOut ? myOutput : myErrorOutput).append(text);
  }

  public static class SMRootTestProxy extends SMTestProxy {
    public SMRootTestProxy() {
      super("[root]", null);
    }
  }
}
