/*
 * Decides whether a file is a supported C-family file by its extension.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object OCSupportedFileChecker {
  private val EXTENSIONS = setOf("h", "hh", "hpp", "hxx", "h++", "hp", "inc", "inl", "ipp", "tcc", "tpp", "pch", "c", "cc", "cpp",
                                 "cxx", "c++", "cp", "m", "mm", "cu", "cuh", "ixx", "cppm", "ccm", "cxxm", "c++m", "mpp")

  @JvmStatic
  fun isSupported(project: Project, file: VirtualFile): Boolean {
    val dot = file.name.lastIndexOf('.')
    // A name without a dot counts as supported, e.g. "vector"; the extension is lowercased, so
    // "A.CPP" matches.
    return dot < 0 || file.name.substring(dot + 1).lowercase() in EXTENSIONS
  }
}
