// Stands in for the host's processor of test events: grows the results tree of SMTestProxy
// nodes by node id, "0" being the root; meta info is not kept here.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.testframework.sm.runner.events.*;
import com.intellij.openapi.util.Key;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GeneralTestEventsProcessor {
  private final SMTestProxy.SMRootTestProxy myRoot;
  private final Map<String, SMTestProxy> myNodesById = new HashMap<>();

  public GeneralTestEventsProcessor(@NotNull SMTestProxy.SMRootTestProxy root) {
    myRoot = root;
    myNodesById.put("0", root);
  }

  public void onSuiteTreeNodeAdded(boolean isSuite, @NotNull String name, @Nullable String locationHint,
                                   @Nullable String metainfo, @NotNull String id, @NotNull String parentId) {
    addNode(name, locationHint, id, parentId);
  }

  private void addNode(@NotNull String name, @Nullable String locationUrl, @NotNull String id, @NotNull String parentId) {
    SMTestProxy node = new SMTestProxy(name, locationUrl);
    myNodesById.get(parentId).getChildren().add(node);
    myNodesById.put(id, node);
  }

  public void onBuildTreeEnded() {
  }

  public void onTestsReporterAttached() {
  }

  public void onSuiteStarted(@NotNull TestStartedEvent event) {
    onTestStarted(event);
  }

  /** A start for an id that the tree already holds uses that node. */
  public void onTestStarted(@NotNull TestStartedEvent event) {
    if (!myNodesById.containsKey(event.getId())) {
      addNode(event.getName(), event.getLocationUrl(), event.getId(), event.getParentId());
    }
    myNodesById.get(event.getId()).setStarted();
  }

  public void onTestFinished(@NotNull TestFinishedEvent event) {
    myNodesById.get(event.getId()).setFinished(event.getDuration());
  }

  public void onSuiteFinished(@NotNull TestSuiteFinishedEvent event) {
    myNodesById.get(event.getId()).setFinished(null);
  }

  public void onTestFailure(@NotNull TestFailedEvent event) {
    myNodesById.get(event.getId()).setState(SMTestProxy.State.FAILED);
  }

  public void onTestIgnored(@NotNull TestIgnoredEvent event) {
    myNodesById.get(event.getId()).setState(SMTestProxy.State.IGNORED);
  }

  public void onTestOutput(@NotNull TestOutputEvent event) {
    myNodesById.get(event.getId()).addOutput(event.getText(), event.isStdOut());
  }

  /** Output printed while no node is open is kept by the root. */
  public void onUncapturedOutput(@NotNull String text, @NotNull Key<?> outputType) {
    myRoot.addOutput(text, ProcessOutputType.isStdout(outputType));
  }
}
