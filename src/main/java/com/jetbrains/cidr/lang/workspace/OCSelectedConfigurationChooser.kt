/*
 * Chooser extension that leaves picking the priority configuration to the project's
 * resolve-context settings.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.settings.OCResolveContextSettings

class OCSelectedConfigurationChooser : OCResolveConfigurationChooser {
  override fun selectPreselectedResolveConfiguration(project: Project, configurations: List<OCResolveConfiguration>): OCResolveConfiguration? =
    OCResolveContextSettings.getInstance(project).findPriorityConfiguration(configurations)
}
