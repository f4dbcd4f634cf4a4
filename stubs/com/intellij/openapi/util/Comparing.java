// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.Comparing.
package com.intellij.openapi.util;

public final class Comparing {
  public static <T extends Comparable<? super T>> int compare(T a, T b) {
    return a == b ? 0 : a == null ? -1 : b == null ? 1 : a.compareTo(b);
  }
}
