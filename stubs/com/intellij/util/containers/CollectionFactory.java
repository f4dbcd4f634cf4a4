// Stand-in for the IntelliJ Platform class com.intellij.util.containers.CollectionFactory.
package com.intellij.util.containers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CollectionFactory {
  /**
   * Keys always compare case-sensitively here; the platform's map follows the file system's case
   * rules.
   */
  public static <V> Map<String, V> createFilePathMap(int expectedSize) { return new HashMap<>(expectedSize); }

  public static <K, V> Map<K, V> createSmallMemoryFootprintMap() { return new HashMap<>(); }

  public static <T> Set<T> createSmallMemoryFootprintSet() { return new HashSet<>(); }
}
