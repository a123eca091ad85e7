// Stands in for the host's annotation of the same name.
package com.intellij.openapi.util;

public @interface NlsSafe {
}
