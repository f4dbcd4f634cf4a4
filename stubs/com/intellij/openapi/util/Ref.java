// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.Ref.
package com.intellij.openapi.util;

public final class Ref<T> {
  private T value;

  public T get() { return value; }

  public void set(T value) { this.value = value; }
}
