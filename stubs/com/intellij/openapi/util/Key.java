// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.Key.
package com.intellij.openapi.util;

public class Key<T> {
  /**
   * The name is ignored, while the platform's Key keeps it for toString.
   */
  public static <T> Key<T> create(String name) { return new Key<>(); }
}
