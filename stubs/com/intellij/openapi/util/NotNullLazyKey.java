// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.NotNullLazyKey.
package com.intellij.openapi.util;

import java.util.function.Function;

public final class NotNullLazyKey<T, H extends UserDataHolder> extends Key<T> {
  private final Function<? super H, ? extends T> factory;

  private NotNullLazyKey(Function<? super H, ? extends T> factory) { this.factory = factory; }

  public static <T, H extends UserDataHolder> NotNullLazyKey<T, H> createLazyKey(String name, Function<? super H, ? extends T> factory) {
    // The name is dropped here, while the platform key keeps it for toString.
    return new NotNullLazyKey<>(factory);
  }

  public synchronized T getValue(H holder) {
    T value = holder.getUserData(this);
    if (value == null) holder.putUserData(this, value = factory.apply(holder));
    return value;
  }
}
