/*
 * Plain holders for what a compiler query found, with no checks or computation. CUDAToolkitInfo is
 * a toolkit path plus a WSL flag, and OCWorkspaceSerializer stores exactly those two fields.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.embedRoots.EmbedSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath
import java.io.File

class CompilerInfo(
  val switches: CidrCompilerSwitches,
  val defines: List<String>,
  val features: Map<OCCompilerFeatures.Type<*>, Any>,
  val headersSearchPaths: List<HeadersSearchPath>,
  val implicitIncludes: List<File>,
  val precompiledIncludes: List<File>,
  val embedSearchPaths: List<EmbedSearchPath>,
  val warnings: List<String>,
  val compilerExitCode: Int,
  val moduleSearchPaths: List<ModuleSearchPath> = emptyList()
)

data class CUDAToolkitInfo(val path: String, val isWsl: Boolean)
