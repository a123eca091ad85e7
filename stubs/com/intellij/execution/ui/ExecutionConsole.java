// Stands in for the host's console that shows a run.
package com.intellij.execution.ui;

/**
 * Declares nothing, unlike the platform interface, which declares methods.
 */
public interface ExecutionConsole {
}
