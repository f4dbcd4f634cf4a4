// Stand-in for the IntelliJ Platform class com.intellij.openapi.project.ProjectUtil.
package com.intellij.openapi.project;

import com.intellij.openapi.application.PathManager;
import java.nio.file.Path;

public final class ProjectUtil {
  public static Path getProjectDataPath(Project project, String name) {
    return PathManager.getSystemDir().resolve("projects").resolve(project.getName() + "." + Integer.toHexString(project.getBasePath().hashCode())).resolve(name);
  }
}
