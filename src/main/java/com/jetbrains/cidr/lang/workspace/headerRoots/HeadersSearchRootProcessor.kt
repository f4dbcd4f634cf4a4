/*
 * Callback for walking header search roots: for each framework the result says whether its
 * children are visited, and files are handed to process.
 */
package com.jetbrains.cidr.lang.workspace.headerRoots

import com.intellij.openapi.vfs.VirtualFile

interface HeadersSearchRootProcessor {
  enum class FrameworkResult { PROCESS_CHILDREN, SKIP_CHILDREN }

  fun processFramework(framework: AppleFramework): FrameworkResult

  fun process(file: VirtualFile): Boolean
}
