// Stands in for the host's kinds of process output: a program's stdout and stderr.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

public class ProcessOutputType extends Key<Object> {
  public static final ProcessOutputType STDOUT = new ProcessOutputType();
  public static final ProcessOutputType STDERR = new ProcessOutputType();

  public static boolean isStdout(@NotNull Key<?> key) {
    return key == STDOUT;
  }
}
