// Stands in for the host's annotation of the same name.
package org.jetbrains.annotations;

/**
 * Declares no elements, unlike the library's, which has value.
 */
public @interface NotNull {
}
