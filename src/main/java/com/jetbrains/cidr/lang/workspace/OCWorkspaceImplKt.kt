package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.CidrProjectSettings

internal inline fun <T> runInNonCancellableReadAction(project: Project, action: () -> T): T {
  return if (CidrProjectSettings.isReadActionInOCWorkspaceAllowed) {
    return runReadAction {
      ProgressManager.checkCanceled()
      if (project.isDisposed) throw ProcessCanceledException()
      action()
    }
  } else {
    action()
  }
}
