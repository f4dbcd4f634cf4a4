/*
 * Merges the answers of every provider registered on this extension point into one location kind
 * by taking the highest value. The three companion entry points differ only in whether providers
 * may block, must answer without waiting, or may suspend.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface OCFileScopeProvider {
  fun getProjectSourceLocationKind(project: Project, file: VirtualFile, canWaitInCall: Boolean): ProjectSourceLocationKind
  suspend fun waitGetProjectSourceLocationKind(project: Project, file: VirtualFile): ProjectSourceLocationKind

  companion object {
    val EP_NAME: ExtensionPointName<OCFileScopeProvider> = ExtensionPointName("cidr.lang.fileScopeProvider")

    fun getProjectSourceLocationKind(project: Project, file: VirtualFile): ProjectSourceLocationKind {
      // With no registered provider, max() throws NoSuchElementException rather than returning a
      // default.
      return EP_NAME.extensionList.map { it.getProjectSourceLocationKind(project, file, true) }.max()
    }

    fun getProjectSourceLocationKindFast(project: Project, file: VirtualFile): ProjectSourceLocationKind {
      return EP_NAME.extensionList.map { it.getProjectSourceLocationKind(project, file, false) }.max()
    }

    suspend fun waitGetProjectSourceLocationKind(project: Project, file: VirtualFile): ProjectSourceLocationKind {
      // map calls each provider's suspend function in turn, so providers are awaited one after
      // another.
      return EP_NAME.extensionList.map { it.waitGetProjectSourceLocationKind(project, file) }.max()
    }
  }
}
