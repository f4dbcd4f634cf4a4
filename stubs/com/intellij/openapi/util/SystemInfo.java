// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.SystemInfo.
package com.intellij.openapi.util;

import com.intellij.util.system.OS;

public final class SystemInfo {
  public static final boolean isWindows = OS.CURRENT == OS.Windows;
}
