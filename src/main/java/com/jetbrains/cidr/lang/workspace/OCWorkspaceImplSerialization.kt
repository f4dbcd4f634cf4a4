/*
 * Holds the constants and paths for the C workspace cache: a serialization version, the cache
 * directory name, a per-project state file, and a broken-cache marker kept under the IDE system
 * directory.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import java.nio.file.Path
import org.jetbrains.annotations.TestOnly

internal const val SERIALIZATION_VERSION = 58
internal const val CACHE_DIR_NAME = "c-workspace"
internal val cacheDirBrokenMarkerDir by lazy {
  PathManager.getSystemDir().resolve(CACHE_DIR_NAME)
}
/**
 * Resolves to <system dir>/c-workspace/c-workspace.broken. It is computed once, on first use.
 */
internal val cacheDirBrokenMarker by lazy {
  cacheDirBrokenMarkerDir.resolve("$CACHE_DIR_NAME.broken")
}

@TestOnly
internal var checkCachesValidity: Boolean = true

@get:TestOnly
internal val cacheDirBrokenMarkerInTests get() = cacheDirBrokenMarker

/**
 * Gives <project data path for "c-workspace">/c-workspace.dat.
 */
fun stateFile(project: Project) = ProjectUtil.getProjectDataPath(project, CACHE_DIR_NAME).resolve("$CACHE_DIR_NAME.dat")
