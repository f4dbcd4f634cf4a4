/*
 * A snapshot of all workspaces' configurations, plus a lookup from source file id or URL to the
 * configurations listing that file. buildOrUpdateFilesCache refreshes each configuration's own
 * file cache and rebuilds the lookup only when at least one of them reports a change. Readers see
 * the lookup through a volatile field that is replaced whole.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer

class FilesCache(
  val idsToConfigurations: Map<Int, List<OCResolveConfiguration>>,
  val urlsToConfigurations: Map<String, List<OCResolveConfiguration>>
)

class StateHolder private constructor(val timestamp: Long, val workspaceStates: Map<String, WorkspaceStateHolder>) {
  val configurations = workspaceStates.values.flatMap { it.configurations }
  /**
   * If two configurations share a uniqueId, associateBy keeps the last one.
   */
  val configurationIds = configurations.associateBy { it.uniqueId }

  @Volatile
  var cache = FilesCache(emptyMap(), emptyMap())
    private set

  @Volatile
  var isStateCacheValid = true
    private set

  fun markStateCacheValid(valid: Boolean) {
    isStateCacheValid = valid
  }

  @Synchronized
  fun buildOrUpdateFilesCache(pointers: Array<VirtualFilePointer>? = null): Boolean {
    var updated = false
    for (config in configurations) {
      // The non-short-circuit or still calls updateFilesCache on every configuration after one
      // returns true. When pointers are given, the second argument is an empty list, otherwise
      // null.
      updated = config.updateFilesCache(pointers, pointers?.let { emptyList() }) or updated
    }
    if (!updated) return false
    val ids = HashMap<Int, MutableList<OCResolveConfiguration>>()
    val urls = HashMap<String, MutableList<OCResolveConfiguration>>()
    for (config in configurations) {
      for (pointer in config.data.sourcesData.keys) {
        (pointer.file as? VirtualFileWithId)?.let { ids.getOrPut(it.id) { ArrayList() } += config }
        urls.getOrPut(pointer.url) { ArrayList() } += config
      }
    }
    // Both maps are published in one volatile write, so readers never see a half-built lookup.
    cache = FilesCache(ids, urls)
    return true
  }

  companion object {
    /**
     * Shared empty snapshot with timestamp zero and no workspaces.
     */
    val EMPTY = StateHolder(0, emptyMap())

    fun newStateWith(timestamp: Long, workspaceStates: Map<String, WorkspaceStateHolder>) = StateHolder(timestamp, workspaceStates)
  }
}

class WorkspaceStateHolder private constructor(
  val workspaceData: WorkspaceData,
  val configurations: List<OCResolveConfigurationImpl>,
  val filePointers: OCWorkspaceFilePointers
) {
  companion object {
    fun createNewEmptyState(workspace: OCWorkspaceImpl) = WorkspaceStateHolder(WorkspaceData(), emptyList(), OCWorkspaceFilePointers(workspace))

    fun newStateWith(data: WorkspaceData, configurations: List<OCResolveConfigurationImpl>, filePointers: OCWorkspaceFilePointers) =
      WorkspaceStateHolder(data, configurations, filePointers)
  }
}
