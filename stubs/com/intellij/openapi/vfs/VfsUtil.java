// Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.VfsUtil.
package com.intellij.openapi.vfs;

import java.io.File;

public final class VfsUtil {
  public static String fileToUrl(File file) { return "file://" + file.getAbsolutePath().replace('\\', '/'); }
}
