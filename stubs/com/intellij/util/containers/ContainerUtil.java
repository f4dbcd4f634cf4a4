// Stand-in for the IntelliJ Platform class com.intellij.util.containers.ContainerUtil.
package com.intellij.util.containers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class ContainerUtil {
  public static <T> List<T> unmodifiableOrEmptyList(List<? extends T> list) {
    return list.isEmpty() ? List.of() : Collections.unmodifiableList(list);
  }

  public static <K, V> Map<K, V> unmodifiableOrEmptyMap(Map<? extends K, ? extends V> map) {
    return map.isEmpty() ? Map.of() : Collections.unmodifiableMap(map);
  }

  public static <T> List<T> createMaybeSingletonList(T element) { return element == null ? List.of() : List.of(element); }

  public static <T> List<T> emptyList() { return List.of(); }

  public static <T> boolean exists(Iterable<? extends T> iterable, Predicate<? super T> condition) {
    for (T t : iterable) if (condition.test(t)) return true;
    return false;
  }
}
