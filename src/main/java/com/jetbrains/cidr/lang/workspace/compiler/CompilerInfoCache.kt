/*
 * Collects compiler info on the given executor and shares one future among all requests whose
 * settings produce the same key. The key is the interned text of compiler kind, executable path,
 * resolved working dir, language and raw switches joined with '|'. computeIfAbsent starts a run
 * only for a new key. Any failure other than cancellation becomes a Result with null info and the
 * exception, and it stays cached like a success, so later requests get it back without running the
 * compiler again.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

class CompilerInfoCache {
  data class Message(val type: Type, val text: String) {
    enum class Type { WARNING, ERROR }
  }

  class Result(val info: CompilerInfo?, val key: CompilerSettingsKey, val error: Throwable?)

  /**
   * Holds one future per settings key. Nothing in this class removes an entry except a canceled
   * run.
   */
  private val futures = ConcurrentHashMap<CompilerSettingsKey, CompletableFuture<Result>>()

  // One run per distinct compiler, working dir (relative ones from the project path), language and switches
  fun getCompilerInfoAsync(project: Project, languageKind: OCLanguageKind, switches: CidrCompilerSwitches, compilerKind: OCCompilerKind,
                           executable: File, workingDir: File, environment: CidrToolEnvironment, executor: Executor,
                           tempFilesPool: TempFilesPool, interner: OCWorkspaceInterner, projectPath: String): CompletableFuture<Result> {
    /**
     * File.resolve keeps an absolute workingDir as given and puts a relative one under
     * projectPath, so "build" with project path "/p" gives "/p/build" in the key.
     */
    val dir = File(projectPath).resolve(workingDir)
    val text = listOf(compilerKind, executable.path, dir.path, languageKind, switches.getList(CidrCompilerSwitches.Format.RAW)).joinToString("|")
    val key = CompilerSettingsKey(interner.intern(text))
    return futures.computeIfAbsent(key) {
      CompletableFuture.supplyAsync({
        try {
          val compiler = compilerKind.getCompilerInstance(project, executable, dir, environment, tempFilesPool)!!
          Result(compiler.collectInfo(languageKind, switches), key, null)
        }
        catch (e: ProcessCanceledException) {
          futures.remove(key) // a canceled run is not kept: the next request runs the compiler again
          throw e
        }
        catch (e: Exception) {
          LOG.debug("$compilerKind $executable failed: ${e.message}")
          Result(null, key, e)
        }
      }, executor)
    }
  }
}
