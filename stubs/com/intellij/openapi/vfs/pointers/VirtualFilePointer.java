// Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.pointers.VirtualFilePointer.
package com.intellij.openapi.vfs.pointers;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public final class VirtualFilePointer {
  private final String url;
  final VirtualFilePointerListener listener;
  boolean valid;

  VirtualFilePointer(String url, VirtualFilePointerListener listener) {
    this.url = url;
    this.listener = listener;
    valid = isValid();
  }

  public String getUrl() { return url; }

  public @Nullable VirtualFile getFile() {
    return url.startsWith("file://") ? LocalFileSystem.getInstance().findFileByPath(url.substring(7)) : null;
  }

  public boolean isValid() { return getFile() != null; }

  @Override
  public boolean equals(Object o) { return o instanceof VirtualFilePointer p && url.equals(p.url); }

  @Override
  public int hashCode() { return url.hashCode(); }
}
