// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.ModificationTracker.
package com.intellij.openapi.util;

public interface ModificationTracker {
  ModificationTracker NEVER_CHANGED = () -> 0;

  long getModificationCount();
}
