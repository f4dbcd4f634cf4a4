/*
 * Walks the files under a header search directory held by a VFS pointer and feeds them to a
 * processor. A directory that no longer resolves yields nothing.
 */
package com.jetbrains.cidr.lang.workspace.headerRoots

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.pointers.VirtualFilePointer

class HeadersSearchRoot(private val pointer: VirtualFilePointer, private val flags: Int) {
  val virtualFile: VirtualFile? get() = pointer.file

  val isFrameworks get() = flags and HeadersSearchPath.FRAMEWORKS != 0

  fun processChildren(processor: HeadersSearchRootProcessor) {
    virtualFile?.let { walk(it, processor, isFrameworks) }
  }

  /**
   * Returns false as soon as the processor rejects a file, which stops the whole walk. Frameworks
   * are offered only at the top level, and SKIP_CHILDREN skips a framework entirely.
   */
  private fun walk(folder: VirtualFile, processor: HeadersSearchRootProcessor, frameworks: Boolean): Boolean {
    for (child in folder.children) {
      if (frameworks && child.isDirectory && child.name.endsWith(".framework") &&
          processor.processFramework(AppleFramework(child)) == HeadersSearchRootProcessor.FrameworkResult.SKIP_CHILDREN) continue
      if (!processor.process(child) || child.isDirectory && !walk(child, processor, false)) return false
    }
    return true
  }

  /**
   * Equality uses the pointer's URL and the flags, not the pointer object.
   */
  override fun equals(other: Any?) = other is HeadersSearchRoot && pointer.url == other.pointer.url && flags == other.flags

  override fun hashCode() = pointer.url.hashCode() * 31 + flags
}
