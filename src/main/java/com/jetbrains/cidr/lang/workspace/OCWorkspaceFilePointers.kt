/*
 * Wraps the IDE's file pointer manager so that workspace code can create, copy or briefly borrow
 * pointers to files and directories. Each lasting pointer is parented to this object, which is
 * registered under the given parent, so disposing that parent disposes the pointers too. The
 * chosen purpose selects one of two listeners, and validity changes reach the workspace attached
 * through init. Until init runs, the listeners have no workspace and do nothing.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.openapi.vfs.pointers.VirtualFilePointerListener
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import java.io.File
import kotlin.LazyThreadSafetyMode
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class OCWorkspaceFilePointers(parent: Disposable) : Disposable.Default {
  companion object {
    // A "file://" URL is a root when every adjacent pair of its path characters is "//", "/." or "./"
    fun isFileSystemRoot(url: String): Boolean {
      if (!url.startsWith("file://")) return false
      val slicedUrl = FileUtilRt.toSystemIndependentName(url.removePrefix("file://"))
      if (slicedUrl.isEmpty()) return false
      var i = 0
      while (i < slicedUrl.length) {
        val c = slicedUrl[i]
        val nextC = if (i + 1 < slicedUrl.length) slicedUrl[i + 1] else null
        i++

        if (nextC == null) continue
        if ((c == '/' && nextC == '/') || (c == '/' && nextC == '.') || (c == '.' && nextC == '/')) continue
        return false
      }

      return true
    }
  }

  init {
    Disposer.register(parent, this)
  }

  internal fun init(workspace: OCWorkspaceImpl) {
    this.workspace = workspace
  }

  enum class Purpose {
    FOR_SOURCES,
    FOR_INCLUDES,
  }

  private val sourcesListener = OCWorkspaceFilePointerListener(DIFF_SOURCES, this, true)
  private val includesListener = OCWorkspaceFilePointerListener(DIFF_COMPILER_SETTINGS, this, false)

  /**
   * With PUBLICATION, racing threads may each call getInstance, but only one result is kept.
   */
  private val manager by lazy(LazyThreadSafetyMode.PUBLICATION) {
    VirtualFilePointerManager.getInstance()
  }

  @Volatile
  private var workspace: OCWorkspaceImpl? = null

  internal fun createFor(url: String, purpose: Purpose): VirtualFilePointer {
    if (isFileSystemRoot(url)) {
      val vFile = ManagingFS.getInstance().roots.find { it.url == "file:///" }
      if (vFile != null) {
        return manager.create(vFile, this, listenerFor(purpose))
      }
    }
    return runReadActionBlocking {
      manager.create(url, this, listenerFor(purpose))
    }
  }

  internal fun createFor(file: VirtualFile, purpose: Purpose): VirtualFilePointer {
    return manager.create(file, this, listenerFor(purpose))
  }

  internal fun createFor(file: File, purpose: Purpose): VirtualFilePointer {
    val vFileUrl = VfsUtil.fileToUrl(file)
    return createFor(vFileUrl, purpose)
  }

  internal fun copyFor(pointer: VirtualFilePointer, purpose: Purpose): VirtualFilePointer {
    return manager.duplicate(pointer, this, listenerFor(purpose))
  }

  /**
   * The pointer belongs to a throwaway disposable that is disposed in finally, even if action
   * throws, so it must not outlive action. An argument that is not a String is cast to VirtualFile
   * and fails with ClassCastException if it is anything else.
   */
  internal fun <T> withTemporaryPointer(urlOrVirtualFile: Any, purpose: Purpose, action: (VirtualFilePointer) -> T): T {
    val tempDisposable = Disposer.newDisposable()

    try {
      return ReadAction.compute<T, Throwable> {
        val tmpPointer = when (urlOrVirtualFile) {
          is String -> manager.create(urlOrVirtualFile, tempDisposable, listenerFor(purpose))
          else -> manager.create(urlOrVirtualFile as VirtualFile, tempDisposable, listenerFor(purpose))
        }

        action(tmpPointer)
      }
    } finally {
      Disposer.dispose(tempDisposable)
    }
  }

  private fun listenerFor(purpose: Purpose) = when (purpose) {
    Purpose.FOR_SOURCES -> sourcesListener
    Purpose.FOR_INCLUDES -> includesListener
  }

  private class OCWorkspaceFilePointerListener(
    private val diffToReport: Int,
    private val owner: OCWorkspaceFilePointers,
    private val rebuildFilesCache: Boolean
  ) : VirtualFilePointerListener {
    /**
     * Source pointers update the workspace's files cache before the event is fired. Include
     * pointers only fire DIFF_COMPILER_SETTINGS.
     */
    override fun validityChanged(pointers: Array<VirtualFilePointer>) {
      if (rebuildFilesCache) {
        owner.workspace?.updateFilesCache(pointers)
      }
      owner.workspace?.fireEvents(diffToReport)
    }
  }
}
