// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.UserDataHolder.
package com.intellij.openapi.util;

import org.jetbrains.annotations.Nullable;

public interface UserDataHolder {
  <T> @Nullable T getUserData(Key<T> key);

  <T> void putUserData(Key<T> key, @Nullable T value);
}
