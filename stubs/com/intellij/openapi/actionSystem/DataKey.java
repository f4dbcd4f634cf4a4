// Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.DataKey.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

public final class DataKey<T> {
  private final String name;

  private DataKey(String name) { this.name = name; }

  /**
   * Each call makes a new key, while the platform hands back the same instance for a repeated
   * name.
   */
  public static <T> DataKey<T> create(String name) { return new DataKey<>(name); }

  public String getName() { return name; }

  @SuppressWarnings("unchecked")
  public @Nullable T getData(DataContext dataContext) { return (T)dataContext.getData(name); }
}
