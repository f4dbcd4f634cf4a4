// Stand-in for the IntelliJ Platform class com.intellij.util.containers.MultiMap.
package com.intellij.util.containers;

import java.util.*;
import java.util.function.Supplier;

public final class MultiMap<K, V> {
  private final Map<K, Collection<V>> map = new HashMap<>();
  private final Supplier<Collection<V>> factory;

  private MultiMap(Supplier<Collection<V>> factory) { this.factory = factory; }

  public static <K, V> MultiMap<K, V> createSet() { return new MultiMap<>(LinkedHashSet::new); }

  public static <K, V> MultiMap<K, V> empty() { return new MultiMap<>(List::of); }

  public void putValue(K key, V value) { map.computeIfAbsent(key, k -> factory.get()).add(value); }

  public Collection<V> get(K key) { return map.getOrDefault(key, List.of()); }

  public Set<K> keySet() { return map.keySet(); }

  public boolean isEmpty() { return map.isEmpty(); }
}
