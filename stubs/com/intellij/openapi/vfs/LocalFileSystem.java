// Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.LocalFileSystem.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.impl.VirtualFileImpl;
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.jetbrains.annotations.Nullable;

public final class LocalFileSystem {
  private static final LocalFileSystem instance = new LocalFileSystem();
  private final Map<Path, VirtualFile> files = new ConcurrentHashMap<>();
  private final AtomicInteger ids = new AtomicInteger();

  public static LocalFileSystem getInstance() { return instance; }

  public @Nullable VirtualFile findFileByPath(String path) {
    try {
      Path p = Path.of(path).toAbsolutePath().normalize();
      return Files.exists(p) ? files.computeIfAbsent(p, k -> new VirtualFileImpl(k, ids.incrementAndGet())) : null;
    }
    catch (InvalidPathException e) { return null; }
  }

  public @Nullable VirtualFile refreshAndFindFileByPath(String path) {
    refresh(false);
    return findFileByPath(path);
  }

  /**
   * The asynchronous flag is ignored: the work runs on the calling thread and only rechecks
   * pointer validity.
   */
  public void refresh(boolean asynchronous) { VirtualFilePointerManager.getInstance().refresh(); }
}
