// Stands in for the host's annotation of the same name.
package org.intellij.lang.annotations;

public @interface RegExp {
}
