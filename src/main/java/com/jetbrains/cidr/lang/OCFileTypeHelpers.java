/*
 * Holds the extensions that mark C++ module files and tests file names against them.
 */
package com.jetbrains.cidr.lang;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class OCFileTypeHelpers {
  private static final List<String> MODULE_EXTENSIONS = List.of("ixx", "cppm", "ccm", "cxxm", "c++m", "mpp");

  public static @NotNull List<String> moduleExtensions() {
    return MODULE_EXTENSIONS;
  }

  public static boolean isModuleFile(@NotNull String fileName) {
    // Compares the text after the last dot case-sensitively; a name without a dot is compared
    // whole, so "ixx" matches while "A.IXX" does not.
    return MODULE_EXTENSIONS.contains(fileName.substring(fileName.lastIndexOf('.') + 1));
  }
}
