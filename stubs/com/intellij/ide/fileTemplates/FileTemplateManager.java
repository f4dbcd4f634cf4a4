// Stand-in for the IntelliJ Platform class com.intellij.ide.fileTemplates.FileTemplateManager.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FileTemplateManager {
  private static final FileTemplateManager instance = new FileTemplateManager();

  /**
   * The project argument is ignored and one manager serves every project, whereas the platform
   * keeps a manager per project.
   */
  public static FileTemplateManager getInstance(Project project) { return instance; }

  public FileTemplate getInternalTemplate(String name) {
    try (InputStream in = FileTemplateManager.class.getClassLoader().getResourceAsStream("fileTemplates/internal/" + name + ".ft")) {
      if (in == null) throw new IllegalStateException("No template " + name);
      return new FileTemplate(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    catch (IOException e) { throw new IllegalStateException(e); }
  }
}
