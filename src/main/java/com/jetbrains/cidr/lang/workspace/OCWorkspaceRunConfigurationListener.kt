/*
 * Project service that remembers the resolve configuration chosen through the run configuration
 * and reports every selection to the resolve context settings.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.settings.OCResolveContextSettings

@Service(Service.Level.PROJECT)
class OCWorkspaceRunConfigurationListener(private val project: Project) {
  /**
   * Volatile, so getSelectedResolveConfiguration on another thread sees the latest selection.
   */
  @Volatile
  private var selected: OCResolveConfiguration? = null

  fun selectedResolveConfigurationChanged(config: OCResolveConfiguration?) {
    val old = selected
    selected = config
    val settings = OCResolveContextSettings.getInstance(project)
    // The settings hear of every call, even one that repeats the selection, but priorities change
    // only when the new value differs by equals.
    settings.onRunConfigurationChanged(old, config)
    if (old != config) settings.notifyPrioritiesChange()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): OCWorkspaceRunConfigurationListener = project.getService(OCWorkspaceRunConfigurationListener::class.java)

    @JvmStatic
    fun getSelectedResolveConfiguration(project: Project) = getInstance(project).selected
  }
}
