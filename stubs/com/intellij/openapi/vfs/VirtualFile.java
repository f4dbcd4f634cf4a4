// Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.VirtualFile.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.jetbrains.annotations.Nullable;

public abstract class VirtualFile {
  private final Path path;

  protected VirtualFile(Path path) { this.path = path; }

  public String getPath() { return path.toString().replace('\\', '/'); }

  public String getUrl() { return "file://" + getPath(); }

  public String getName() {
    Path name = path.getFileName();
    return name == null ? getPath() : name.toString();
  }

  public Path toNioPath() { return path; }

  public @Nullable VirtualFile getParent() {
    Path parent = path.getParent();
    return parent == null ? null : LocalFileSystem.getInstance().findFileByPath(parent.toString());
  }

  public VirtualFile[] getChildren() {
    try (Stream<Path> list = Files.list(path)) {
      return list.sorted().map(p -> LocalFileSystem.getInstance().findFileByPath(p.toString())).toArray(VirtualFile[]::new);
    }
    catch (IOException e) { return new VirtualFile[0]; }
  }

  public boolean isDirectory() { return Files.isDirectory(path); }

  /**
   * There is no write-action check here or in setBinaryContent, though the platform requires a
   * write action for both.
   */
  public VirtualFile createChildData(Object requestor, String name) throws IOException {
    return LocalFileSystem.getInstance().findFileByPath(Files.createFile(path.resolve(name)).toString());
  }

  public void setBinaryContent(byte[] content) throws IOException { Files.write(path, content); }

  @Override
  public String toString() { return getUrl(); }
}
