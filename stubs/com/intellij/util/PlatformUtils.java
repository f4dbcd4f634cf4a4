// Stand-in for the IntelliJ Platform class com.intellij.util.PlatformUtils.
package com.intellij.util;

public final class PlatformUtils {
  public static String getPlatformPrefix() { return System.getProperty("idea.platform.prefix", "idea"); }
}
