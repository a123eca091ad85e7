// Stands in for the host's typed key; here it only tells a stream apart.
package com.intellij.openapi.util;

/**
 * Empty; the platform's Key carries a name.
 */
public class Key<T> {
}
