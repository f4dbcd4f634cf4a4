// Stand-in for the IntelliJ Platform class com.intellij.openapi.startup.ProjectActivity.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)
}
