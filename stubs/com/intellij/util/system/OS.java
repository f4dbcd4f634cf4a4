// Stand-in for the IntelliJ Platform class com.intellij.util.system.OS.
package com.intellij.util.system;

import java.util.Locale;

public enum OS {
  Windows, macOS, Linux, Other;

  public static final OS CURRENT = of(System.getProperty("os.name").toLowerCase(Locale.ROOT));

  private static OS of(String name) {
    return name.startsWith("windows") ? Windows : name.startsWith("mac") ? macOS : name.startsWith("linux") ? Linux : Other;
  }
}
