// Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.newvfs.ManagingFS.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import java.nio.file.FileSystems;
import java.util.stream.StreamSupport;

public final class ManagingFS {
  private static final ManagingFS instance = new ManagingFS();

  public static ManagingFS getInstance() { return instance; }

  /**
   * Only the default file system's disk roots are listed, while the platform returns every root
   * its VFS knows, such as archive roots.
   */
  public VirtualFile[] getRoots() {
    return StreamSupport.stream(FileSystems.getDefault().getRootDirectories().spliterator(), false)
      .map(p -> LocalFileSystem.getInstance().findFileByPath(p.toString())).toArray(VirtualFile[]::new);
  }
}
