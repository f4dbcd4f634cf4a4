/*
 * Supplies a handler whose file type is one shared FileType lambda returning "C++".
 */
package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public final class OCNewFileLangBackendHandlerProvider {
  private static final FileType CPP = () -> "C++";

  public interface Handler {
    @NotNull FileType getFileType();
  }

  public static @NotNull Handler getHandler() {
    // Each call makes a new handler, but every handler returns the same CPP instance.
    return () -> CPP;
  }
}
