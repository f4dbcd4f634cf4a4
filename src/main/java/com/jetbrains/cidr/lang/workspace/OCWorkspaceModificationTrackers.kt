/*
 * Three counters tell caches which part of the workspace changed. A workspace event bumps each
 * tracker whose flag is set, so values cached against one tracker's count are recomputed only
 * after a change of that kind.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.SimpleModificationTracker

interface OCWorkspaceModificationTrackers {
  val resolveConfigurationsTracker: ModificationTracker
  val sourceFilesTracker: ModificationTracker
  val compilerSettingsTracker: ModificationTracker
}

data class OCWorkspaceEventImpl(val configs: Boolean, val sources: Boolean, val compilerSettings: Boolean, val clientVersion: Boolean)

class OCWorkspaceModificationTrackersImpl(project: Project) : OCWorkspaceModificationTrackers {
  override val resolveConfigurationsTracker = SimpleModificationTracker()
  override val sourceFilesTracker = SimpleModificationTracker()
  override val compilerSettingsTracker = SimpleModificationTracker()

  fun fireWorkspaceChanged(event: OCWorkspaceEventImpl) {
    // A client version change bumps the same tracker as a configuration change.
    if (event.configs || event.clientVersion) resolveConfigurationsTracker.incModificationCount()
    if (event.sources) sourceFilesTracker.incModificationCount()
    if (event.compilerSettings) compilerSettingsTracker.incModificationCount()
  }

  fun fireSelectedResolveConfigurationChanged() = resolveConfigurationsTracker.incModificationCount()

  fun fireWorkspaceInitializationFinished(initialized: Boolean) {
    // A finished initialization bumps all three trackers at once, and a failed one bumps none.
    if (initialized) fireWorkspaceChanged(OCWorkspaceEventImpl(true, true, true, true))
  }
}
