/*
 * Path helpers for the local machine, with the remote and WSL flags fixed at false.
 */
package com.jetbrains.cidr.system

import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.system.OS
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

// The local machine
class HostMachine {
  val tempDirectory: String = System.getProperty("java.io.tmpdir")
  val isRemote = false
  val isWsl = false
  val os: OS = OS.CURRENT
  /**
   * Entries are never removed, so a link that is retargeted later still maps to its first resolved
   * target.
   */
  private val realPaths = ConcurrentHashMap<String, String>()

  fun getPath(path: String): Path = Path.of(path)

  /**
   * Canonical paths use forward slashes, and with existingOnly the paths missing on disk are
   * dropped.
   */
  fun toCanonicalPath(paths: List<String>, existingOnly: Boolean): List<String> =
    paths.map { FileUtil.toSystemIndependentName(File(it).canonicalPath) }.filter { !existingOnly || File(it).exists() }

  // Real paths (links resolved) of the existing ones
  fun resolveAndCache(paths: List<String>): List<String> = paths.mapNotNull { p ->
    realPaths[p] ?: runCatching { getPath(p).toRealPath().toString() }.getOrNull()?.also { realPaths[p] = it }
  }
}
