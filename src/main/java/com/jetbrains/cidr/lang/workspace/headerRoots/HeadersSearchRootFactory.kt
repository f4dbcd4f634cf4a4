/*
 * Turns a header path into a search root: the path becomes a file URL, the given factory makes its
 * pointer, and the flags carry over.
 */
package com.jetbrains.cidr.lang.workspace.headerRoots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import java.io.File

object HeadersSearchRootFactory {
  fun createSearchRoot(path: HeadersSearchPath, project: Project, pointerFactory: (String) -> VirtualFilePointer) =
    HeadersSearchRoot(pointerFactory(VfsUtil.fileToUrl(File(path.path))), path.flags)
}
