// Stand-in for the IntelliJ Platform class com.intellij.psi.util.CachedValuesManager.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;

public final class CachedValuesManager {
  private static final CachedValuesManager instance = new CachedValuesManager();

  public static CachedValuesManager getManager(Project project) { return instance; }

  /**
   * trackValue is ignored here.
   */
  public <T> CachedValue<T> createCachedValue(CachedValueProvider<T> provider, boolean trackValue) {
    return new CachedValue<>(provider);
  }

  public <T> T getCachedValue(UserDataHolder holder, Key<CachedValue<T>> key, CachedValueProvider<T> provider, boolean trackValue) {
    CachedValue<T> value;
    synchronized (holder) {
      value = holder.getUserData(key);
      if (value == null) holder.putUserData(key, value = createCachedValue(provider, trackValue));
    }
    return value.getValue();
  }
}
