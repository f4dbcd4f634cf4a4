// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.NullableLazyValue.
package com.intellij.openapi.util;

import java.util.function.Supplier;

public final class NullableLazyValue<T> {
  private Supplier<? extends T> supplier;
  private T value;

  private NullableLazyValue(Supplier<? extends T> supplier) { this.supplier = supplier; }

  public static <T> NullableLazyValue<T> lazyNullable(Supplier<? extends T> supplier) {
    return new NullableLazyValue<>(supplier);
  }

  public synchronized T getValue() {
    if (supplier != null) {
      value = supplier.get();
      supplier = null;
    }
    return value;
  }
}
