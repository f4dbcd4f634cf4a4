// Stand-in for the IntelliJ Platform class com.intellij.openapi.Disposable.
package com.intellij.openapi;

public interface Disposable {
  void dispose();

  interface Default extends Disposable {
    @Override
    default void dispose() {}
  }
}
