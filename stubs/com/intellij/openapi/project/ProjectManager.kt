// Stand-in for the IntelliJ Platform class com.intellij.openapi.project.ProjectManager.
package com.intellij.openapi.project

import com.intellij.configurationStore.SettingsSavingComponent
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

class ProjectManager {
  fun loadAndOpenProject(path: String): Project? {
    val project = Project(Path.of(path))
    // Activities finish before this returns, while the platform runs them after the project opens,
    // without blocking the call.
    runBlocking {
      for (activity in ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity").extensionList) activity.execute(project)
    }
    return project
  }

  fun closeAndDispose(project: Project): Boolean {
    runBlocking {
      for (service in project.services) if (service is SettingsSavingComponent) service.save()
    }
    Disposer.dispose(project)
    return true
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
