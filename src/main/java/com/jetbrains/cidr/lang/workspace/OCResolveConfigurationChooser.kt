/*
 * Extension point for picking a preselected configuration from a list, with a fallback that takes
 * the smallest configuration by natural order.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface OCResolveConfigurationChooser {
  fun selectPreselectedResolveConfiguration(project: Project, configurations: List<OCResolveConfiguration>): OCResolveConfiguration?

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<OCResolveConfigurationChooser>("cidr.lang.resolveConfigurationChooser")

    // Returns null for an empty collection.
    fun selectSuitableResolveConfiguration(project: Project, configs: Collection<OCResolveConfiguration>) = configs.minOrNull()
  }
}
