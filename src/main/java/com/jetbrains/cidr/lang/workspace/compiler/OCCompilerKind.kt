/*
 * Compiler kinds are singletons that create the wrapper for an executable, and OCCompilerResolver
 * picks the nvcc or the GCC kind from the executable's name. Stored kinds are reloaded through the
 * INSTANCE field that Kotlin objects provide.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Path

interface OCCompilerKind {
  fun getCompilerInstance(project: Project, executable: File, workingDir: File, environment: CidrToolEnvironment,
                          tempFilesPool: TempFilesPool): OCCompilerBase?
}

object GCCCompilerKind : OCCompilerKind {
  override fun getCompilerInstance(project: Project, executable: File, workingDir: File, environment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool) = GCCCompiler(executable, workingDir, environment, tempFilesPool)

  override fun toString() = "GCC"
}

object NVCCCompilerKind : OCCompilerKind {
  override fun getCompilerInstance(project: Project, executable: File, workingDir: File, environment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool) = NVCCCompiler(project, executable, workingDir, environment, tempFilesPool)

  override fun toString() = "NVCC"
}

object OCCompilerResolver {
  // By the executable's name or, through links, its target's name: nvcc, else a GCC-style compiler
  fun resolve(project: Project, path: Path, environment: CidrToolEnvironment): OCCompilerKind {
    // Both the given path and its real path are checked, so a link named cc that points at nvcc
    // resolves as NVCC. Stripping .exe lets nvcc.exe match, and a missing file leaves only the
    // given name.
    val names = (listOf(path.toString()) + environment.hostMachine.resolveAndCache(listOf(path.toString())))
      .map { File(it).name.removeSuffix(".exe") }
    return if ("nvcc" in names) NVCCCompilerKind else GCCCompilerKind
  }
}

object CompilerInfoEventCollector {
  /**
   * Logs the pair at info level under the project's name.
   */
  fun logLanguageCompilerPair(project: Project, languageKind: OCLanguageKind, compilerKind: OCCompilerKind) {
    LOG.info("${project.name}: $languageKind compiled by $compilerKind")
  }
}
