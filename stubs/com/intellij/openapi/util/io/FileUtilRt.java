// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.io.FileUtilRt.
package com.intellij.openapi.util.io;

public class FileUtilRt {
  public static String toSystemIndependentName(String path) { return path.replace('\\', '/'); }

  public static String getNameWithoutExtension(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }
}
