// Stand-in for the IntelliJ Platform class com.intellij.psi.util.CachedValue.
package com.intellij.psi.util;

import com.intellij.openapi.util.ModificationTracker;

public final class CachedValue<T> {
  private final CachedValueProvider<T> provider;
  private CachedValueProvider.Result<T> result;
  private long stamp;

  CachedValue(CachedValueProvider<T> provider) { this.provider = provider; }

  private long stamp() {
    long sum = 0;
    // Only ModificationTracker dependencies count here; files or PSI elements, which the platform
    // also tracks, never invalidate the value.
    for (Object d : result.getDependencyItems()) if (d instanceof ModificationTracker t) sum += t.getModificationCount();
    return sum;
  }

  public synchronized T getValue() {
    if (result == null || stamp() != stamp) {
      result = provider.compute();
      stamp = stamp();
    }
    return result.getValue();
  }
}
