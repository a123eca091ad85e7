/*
 * Reads a program's output as whole tagged lines and hands each to a subclass's processLine, with
 * the stream it came from. onStartTesting passes getProcessor() to setupTestTree, so setProcessor
 * must be called first. Two stacks describe the open path: myTestNameStack holds its parts from
 * the root down, and getCurrentNodeId turns those parts into the host's node id. Subclasses send
 * host events through process, which applies an action built by CidrTestEventProcessor to the
 * processor.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.Stack;
import java.util.function.Consumer;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Runner base for output whose lines carry tags: each whole line goes to {@link #processLine}. */
public abstract class CidrFromTagInLineToGeneralTestEventsConverter extends OutputToGeneralTestEventsConverter {
  public enum Attr { NAME, TIME, SUCCEEDED, MESSAGE }

  public static class TagWithAttr<T> {
    private final T myTag;
    private final Map<Attr, String> myAttrs;

    /**
     * The map is stored as given, not copied, so later changes the caller makes to it show through
     * getAttr.
     */
    public TagWithAttr(@NotNull T tag, @NotNull Map<Attr, String> attrs) {
      myTag = tag;
      myAttrs = attrs;
    }

    @NotNull
    public T getTag() {
      return myTag;
    }

    @Nullable
    public String getAttr(@NotNull Attr attr) {
      // An attribute that the line did not carry gives null.
      return myAttrs.get(attr);
    }
  }

  /** An open node's result so far: a child's failure fails its parent, and durations add up. */
  protected static class TestResult {
    public boolean success;
    public long duration;

    @NotNull
    public static TestResult create(boolean success, long duration) {
      TestResult result = new TestResult();
      result.success = success;
      result.duration = duration;
      return result;
    }

    /**
     * Failure sticks and durations add up: after create(true, 5), update(false, 2) gives false and
     * 7, and a later update(true, 3) gives false and 10.
     */
    public void update(boolean succeeded, long durationInMs) {
      success &= succeeded;
      duration += durationInMs;
    }
  }

  /** The open path's parts, from the root down. */
  protected final Stack<String> myTestNameStack = new Stack<>();
  protected final Stack<TestResult> myTestResultStack = new Stack<>();
  protected final CidrTestEventProcessor myEventProcessor;
  protected final ExecutionConsole myConsole;

  public CidrFromTagInLineToGeneralTestEventsConverter(@NotNull @NonNls String testFrameworkName,
                                                       @NotNull TestConsoleProperties consoleProperties,
                                                       @NotNull CidrTestEventProcessor eventProcessor,
                                                       @NotNull ExecutionConsole console) {
    super(testFrameworkName, consoleProperties);
    myEventProcessor = eventProcessor;
    myConsole = console;
  }

  protected abstract void processLine(@NotNull Key outputType, @NotNull String text);

  protected abstract void setupTestTree(@NotNull GeneralTestEventsProcessor processor);

  @Override
  public void onStartTesting() {
    // The processor must already be set, or setupTestTree receives null.
    setupTestTree(getProcessor());
  }

  @Override
  protected void processConsistentText(@NotNull String text, @NotNull Key outputType) {
    // The parameters are passed on in the opposite order to the one processLine takes.
    processLine(outputType, text);
  }

  @NotNull
  protected String getCurrentNodeId() {
    // An empty stack is the root, "0". Otherwise the joined parts follow "0/": the stack
    // ["suite:Math", "test:Adds"] gives "0/suite:Math/test:Adds".
    return myTestNameStack.isEmpty() ? "0" : "0/" + getLocationFromId();
  }

  @NotNull
  protected String getLocationFromId() {
    // Names may hold "/" themselves, as in "suite:Words/Param". Such a path can be split back
    // correctly only by CidrTestScopeElementImpl.splitPath, which cuts just before a "kind:" part.
    return String.join(CidrTestScopeElement.SEPARATOR, myTestNameStack);
  }

  /** Reads a time such as "1,234 ms": its digits may be grouped by any one separator. */
  protected static long getTimeInMs(@NotNull String time) {
    // Every non-digit is dropped, so "1,234 ms" becomes "1234" and then 1234. A string with no
    // digits becomes "", and Long.parseLong throws NumberFormatException on it.
    return Long.parseLong(time.replaceAll("\\D", ""));
  }

  protected void process(@NotNull Consumer<GeneralTestEventsProcessor> events) {
    // This fails if no processor has been set.
    events.accept(getProcessor());
  }
}
