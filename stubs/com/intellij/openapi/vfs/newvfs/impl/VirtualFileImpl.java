// Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.newvfs.impl.VirtualFileImpl.
package com.intellij.openapi.vfs.newvfs.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import java.nio.file.Path;

public final class VirtualFileImpl extends VirtualFile implements VirtualFileWithId {
  private final int id;

  public VirtualFileImpl(Path path, int id) {
    super(path);
    this.id = id;
  }

  @Override
  public int getId() { return id; }
}
