/*
 * Picks a substitute resolve configuration only when the one selected through the run
 * configuration listener is missing from the offered list, returning the closest match to it.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project

class ClosestConfigurationBasedChooser : OCResolveConfigurationChooser {

  override fun selectPreselectedResolveConfiguration(project: Project, configurations: List<OCResolveConfiguration>): OCResolveConfiguration? {
    // Without a run-selected configuration there is nothing to preselect.
    var selectedByRun = OCWorkspaceRunConfigurationListener.getSelectedResolveConfiguration(project) ?: return null
    return if (!configurations.contains(selectedByRun)) {
      OCResolveConfigurationSelector.findClosestConfiguration(selectedByRun, configurations)
    } else {
      null // selected configuration is present among configurations, selection is fine
    }
  }
}
