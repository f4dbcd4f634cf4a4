/*
 * Classifies a file as project source when at least one workspace configuration lists it, and as
 * non-project otherwise.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.workspace.OCWorkspace

class OCWorkspaceFileScopeProvider : OCFileScopeProvider {
  override fun getProjectSourceLocationKind(project: Project, file: VirtualFile, canWaitInCall: Boolean) =
    if (OCWorkspace.getInstance(project).getConfigurationsForFile(file).isEmpty()) ProjectSourceLocationKind.NON_PROJECT
    else ProjectSourceLocationKind.IN_PROJECT

  /**
   * Delegates to the non-suspending lookup, so it returns without suspending.
   */
  override suspend fun waitGetProjectSourceLocationKind(project: Project, file: VirtualFile) =
    getProjectSourceLocationKind(project, file, true)
}
