// Stand-in for the IntelliJ Platform class com.intellij.openapi.progress.ProgressManager.
package com.intellij.openapi.progress;

import org.jetbrains.annotations.Nullable;

public final class ProgressManager {
  public static void checkCanceled() {}

  public static @Nullable ProgressIndicator getGlobalProgressIndicator() { return null; }
}
