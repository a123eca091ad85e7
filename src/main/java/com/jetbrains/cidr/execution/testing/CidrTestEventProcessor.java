/*
 * Builds each host test event as an action that waits for a GeneralTestEventsProcessor, so nothing
 * is fired until the converter's process applies it. Each location is prefixed with the protocol,
 * followed by "://". testFinished is the only method whose action fires more than one event.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.events.*;
import com.intellij.openapi.util.Key;

import java.util.function.Consumer;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Turns the converter's node changes into the host's test events, as actions on a processor. */
public class CidrTestEventProcessor {
  private final String myLocationPrefix;

  public CidrTestEventProcessor(@NotNull @NonNls String locationProtocol) {
    myLocationPrefix = locationProtocol + "://";
  }

  @NotNull
  public Consumer<GeneralTestEventsProcessor> suiteStarted(@NotNull String name, @NotNull String parentId, @NotNull String id,
                                                           @NotNull String location, @Nullable String metainfo) {
    // TestStartedEvent takes id before parentId, the reverse of this method's parameters, so check
    // the order when editing either one.
    return processor -> processor.onSuiteStarted(new TestStartedEvent(name, id, parentId, myLocationPrefix + location));
  }

  @NotNull
  public Consumer<GeneralTestEventsProcessor> testStarted(@NotNull String name, @NotNull String parentId, @NotNull String id,
                                                          @NotNull String location, @Nullable String metainfo) {
    return processor -> processor.onTestStarted(new TestStartedEvent(name, id, parentId, myLocationPrefix + location));
  }

  @NotNull
  public Consumer<GeneralTestEventsProcessor> suiteFinished(@NotNull String name, @NotNull String id) {
    return processor -> processor.onSuiteFinished(new TestSuiteFinishedEvent(name, id));
  }

  /** A skipped test is reported ignored, a failed one failed; then it finishes with its duration. */
  @NotNull
  public Consumer<GeneralTestEventsProcessor> testFinished(@NotNull String name, @NotNull String id, @NotNull String duration,
                                                           boolean succeeded, boolean skipped) {
    // A skipped test is reported ignored even if it also failed. The ignore or failure event
    // always precedes the finish event.
    return processor -> {
      if (skipped) {
        processor.onTestIgnored(new TestIgnoredEvent(name, id, null, null));
      }
      else if (!succeeded) {
        processor.onTestFailure(new TestFailedEvent(name, id));
      }
      // The duration must be digits only, such as "1234"; "3 ms" would throw NumberFormatException
      // when the action runs.
      processor.onTestFinished(new TestFinishedEvent(name, id, Long.parseLong(duration)));
    };
  }

  @NotNull
  public Consumer<GeneralTestEventsProcessor> testStdOut(@NotNull String name, @NotNull String id, @NotNull Key outputType,
                                                         @NotNull String text) {
    // The stream comes from which method is called: true here marks stdout, and false in
    // testErrOut marks stderr.
    return processor -> processor.onTestOutput(new TestOutputEvent(name, id, text, true));
  }

  @NotNull
  public Consumer<GeneralTestEventsProcessor> testErrOut(@NotNull String name, @NotNull String id, @NotNull Key outputType,
                                                         @NotNull String text) {
    return processor -> processor.onTestOutput(new TestOutputEvent(name, id, text, false));
  }
}
