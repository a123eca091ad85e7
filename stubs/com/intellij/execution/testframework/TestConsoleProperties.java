// Stands in for the host's settings of a test console; the converter only hands them on.
package com.intellij.execution.testframework;

public class TestConsoleProperties {
}
