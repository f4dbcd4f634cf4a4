/*
 * Finds the public headers named in Clang module map files by scanning them with a regular
 * expression. For a framework it reads Modules/module.modulemap and resolves names against its
 * Headers folder; for a search root it reads module.modulemap in the root and in each direct
 * sub-folder, resolving names against that folder. Headers marked private or exclude are skipped,
 * and names that don't lead to an existing local file are dropped.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import java.nio.file.Path
import java.util.function.Consumer
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

@Service(Service.Level.PROJECT)
class OCModuleMapConfigurations {
  fun isFrameworkSearchRoot(root: HeadersSearchRoot) = root.isFrameworks

  fun getPublicHeadersToInclude(framework: AppleFramework): List<VirtualFile> {
    val folder = framework.folder.toNioPath()
    // Headers are collected in the order the map names them.
    return buildList { readHeaders(folder.resolve("Modules/module.modulemap"), folder.resolve("Headers")) { add(it) } }
  }

  // module maps of the root and of its sub-folders may name headers anywhere
  fun providePublicHeadersForRoot(root: HeadersSearchRoot, processor: Consumer<in VirtualFile>) {
    // A root without a virtual file yields nothing.
    val folder = root.virtualFile ?: return
    // Direct sub-folders first, then the root itself; deeper folders are not searched.
    for (each in folder.children.filter { it.isDirectory } + folder) {
      val path = each.toNioPath()
      readHeaders(path.resolve("module.modulemap"), path, processor)
    }
  }

  private fun readHeaders(moduleMap: Path, base: Path, processor: Consumer<in VirtualFile>) {
    // A missing map adds nothing.
    if (!moduleMap.isRegularFile()) return
    for (match in HEADER.findAll(moduleMap.readText())) {
      if (match.groupValues[1].isNotEmpty()) continue // private or excluded
      // normalize folds "..", so "../include/a.h" under /x/Headers becomes /x/include/a.h.
      LocalFileSystem.getInstance().findFileByPath(base.resolve(match.groupValues[2]).normalize().toString())?.let(processor::accept)
    }
  }

  companion object {
    /**
     * Group 1 holds private or exclude, group 2 the quoted name; 'textual header "a.h"' gives
     * "a.h" with empty group 1, while 'private header "b.h"' fills group 1.
     */
    private val HEADER = Regex("""\b(?:(private|exclude)\s+)?(?:(?:umbrella|textual)\s+)?header\s+"([^"]+)"""")

    @JvmStatic
    fun getInstance(project: Project): OCModuleMapConfigurations = project.getService(OCModuleMapConfigurations::class.java)
  }
}
