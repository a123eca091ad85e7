// Stands in for the host's test console; here the view is its own results viewer, whose root
// is the one the processor grows.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.ui.ExecutionConsole;

import org.jetbrains.annotations.NotNull;

public class SMTRunnerConsoleView implements ExecutionConsole {
  private final SMTestProxy.SMRootTestProxy myRoot;

  public SMTRunnerConsoleView(@NotNull SMTestProxy.SMRootTestProxy root) {
    myRoot = root;
  }

  @NotNull
  public SMTRunnerConsoleView getResultsViewer() {
    // Returns itself, unlike the platform, whose viewer is a separate form.
    return this;
  }

  @NotNull
  public SMTestProxy.SMRootTestProxy getTestsRootNode() {
    return myRoot;
  }
}
