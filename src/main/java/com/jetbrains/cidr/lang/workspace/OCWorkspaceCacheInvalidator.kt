/*
 * When caches are invalidated, writes a timestamped marker; clearCache later deletes a project's
 * state file when validity checks are on and the marker is at least as new as that file. Also
 * declares an extension point through which any extension can veto workspace data being
 * deserialized, by client key and version.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.ide.caches.CachesInvalidator
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.writeText

class OCWorkspaceCacheInvalidator : CachesInvalidator() {
  override fun invalidateCaches() {
    cacheDirBrokenMarkerDir.createDirectories()
    // The written millis are not read here; only the marker's modification time is compared.
    cacheDirBrokenMarker.writeText(System.currentTimeMillis().toString())
  }

  companion object {
    fun clearCache(project: Project) {
      val file = stateFile(project)
      // Uses >=, so a state file from the same instant is deleted too: marker at 10:00 and state
      // at 09:59 deletes it, while a state written later is kept.
      if (checkCachesValidity && cacheDirBrokenMarker.isRegularFile() && file.isRegularFile() &&
          cacheDirBrokenMarker.getLastModifiedTime() >= file.getLastModifiedTime()) {
        Files.delete(file)
      }
    }
  }
}

interface OCWorkspaceDeserializingVetoCondition {
  fun shouldDiscard(clientKey: String, clientVersion: Int): Boolean

  companion object {
    private val EP_NAME = ExtensionPointName<OCWorkspaceDeserializingVetoCondition>("cidr.lang.workspaceDeserializingVetoCondition")

    /**
     * One veto is enough to discard; with no extensions the result is false.
     */
    fun shouldDiscard(clientKey: String, clientVersion: Int) = EP_NAME.extensionList.any { it.shouldDiscard(clientKey, clientVersion) }
  }
}
