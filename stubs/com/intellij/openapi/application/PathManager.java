// Stand-in for the IntelliJ Platform class com.intellij.openapi.application.PathManager.
package com.intellij.openapi.application;

import java.nio.file.Path;

public final class PathManager {
  public static Path getSystemDir() {
    String path = System.getProperty("idea.system.path");
    // The fallback under the temp directory exists only in this stub.
    return path != null ? Path.of(path) : Path.of(System.getProperty("java.io.tmpdir"), "idea-system");
  }
}
