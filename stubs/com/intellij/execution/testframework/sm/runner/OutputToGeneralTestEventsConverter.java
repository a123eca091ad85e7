// Stands in for the host's converter base: it takes a process's output in chunks and hands on
// each whole line of a stream, with its newline, to processConsistentText.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.openapi.util.Key;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class OutputToGeneralTestEventsConverter {
  private final Map<Key<?>, StringBuilder> myBuffers = new LinkedHashMap<>();
  private GeneralTestEventsProcessor myProcessor;

  /**
   * Both arguments are ignored in this stub; the host's converter keeps the framework name and
   * console properties.
   */
  public OutputToGeneralTestEventsConverter(@NotNull String testFrameworkName, @NotNull TestConsoleProperties consoleProperties) {
  }

  public void setProcessor(@NotNull GeneralTestEventsProcessor processor) {
    myProcessor = processor;
  }

  public GeneralTestEventsProcessor getProcessor() {
    return myProcessor;
  }

  public void onStartTesting() {
  }

  public void process(@NotNull String text, @NotNull Key<?> outputType) {
    StringBuilder buffer = myBuffers.computeIfAbsent(outputType, type -> new StringBuilder()).append(text);
    for (int end; (end = buffer.indexOf("\n")) >= 0; ) {
      String line = buffer.substring(0, end + 1);
      buffer.delete(0, end + 1);
      processConsistentText(line, outputType);
    }
  }

  protected void processConsistentText(@NotNull String text, @NotNull Key<?> outputType) {
  }

  /** Hands on what is left in each stream: a last line with no newline. */
  public void flushBufferOnProcessTermination(int exitCode) {
    for (Map.Entry<Key<?>, StringBuilder> entry : myBuffers.entrySet()) {
      if (entry.getValue().length() > 0) {
        String rest = entry.getValue().toString();
        entry.getValue().setLength(0);
        processConsistentText(rest, entry.getKey());
      }
    }
  }
}
