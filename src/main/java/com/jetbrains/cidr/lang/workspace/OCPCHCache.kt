/*
 * Maps each implicitly included file to the configurations whose compiler settings include it,
 * caching the map per project.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.containers.MultiMap

object OCPCHCache {
  private val KEY = Key.create<CachedValue<MultiMap<VirtualFile, OCResolveConfiguration>>>("OC_PCH_CONFIGURATIONS")

  // precompiled headers are among the implicit includes of the settings that use them
  @JvmStatic
  fun getBuildConfigurationByPchFile(file: VirtualFile, project: Project): Collection<OCResolveConfiguration> =
    CachedValuesManager.getManager(project).getCachedValue(project, KEY, {
      // The whole map is built on the first call after invalidation; later calls only look up.
      val workspace = OCWorkspace.getInstance(project)
      // A set-valued map lists a configuration once per file even when several of its settings
      // include that file.
      val result = MultiMap.createSet<VirtualFile, OCResolveConfiguration>()
      for (config in workspace.configurations) {
        config.allCompilerSettings.forEach { settings -> settings.implicitIncludes.forEach { result.putValue(it, config) } }
      }
      val trackers = workspace.modificationTrackers
      // The cached map is dropped when configurations, source files or compiler settings change.
      CachedValueProvider.Result.create(result, trackers.resolveConfigurationsTracker, trackers.sourceFilesTracker,
                                        trackers.compilerSettingsTracker)
    }, false)[file]
}
