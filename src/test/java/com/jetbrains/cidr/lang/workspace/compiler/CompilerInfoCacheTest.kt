/*
 * Runs real g++ and nvcc through the workspace's settings collection and checks the messages and
 * the committed settings. It also unit-checks cancellation in the cache, nvcc's host compiler
 * option and the option filters. collect opens a project and configures one C++ source with a
 * compiler resolved from its name. It collects on a two-thread pool, commits, and hands the
 * messages and committed settings to check; the pool and project are closed in finally.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner
import com.jetbrains.cidr.lang.workspace.collectCompilerSettingsAsync
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CompilerInfoCacheTest {
  @TempDir
  lateinit var dir: Path

  // One source compiled by the given compiler: the messages and, when committed, its settings
  private fun collect(name: String, compiler: String, vararg switches: String, features: Map<OCCompilerFeatures.Type<*>, *>? = null,
                      check: (List<CompilerInfoCache.Message>, OCCompilerSettings) -> Unit) {
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    val executor = Executors.newFixedThreadPool(2)
    try {
      val source = dir.resolve(name).apply { writeText("") }
      val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(source.toString())!!
      val environment = CidrToolEnvironment()
      val model = OCWorkspace.getInstance(project).getModifiableModel("Test", true)
      val config = model.addConfiguration("Debug", "Debug")
      val settings = config.addSource(file, CLanguageKind.CPP)
      // The kind comes from OCCompilerResolver for the given name. The executable is that bare
      // name, and the working dir is the temp dir.
      settings.setCompiler(OCCompilerResolver.resolve(project, Path.of(compiler), environment), File(compiler), dir.toFile())
      settings.setCompilerSwitches(CidrCompilerSwitches(switches.toList()))
      settings.setCompilerFeatures(features)
      // get() blocks until collection ends, so the commit below carries what was collected.
      val messages = collectCompilerSettingsAsync(config, environment, dir.toString(), CompilerInfoCache(), executor, TempFilesPool(),
                                                  model.interner) {}.get()
      model.preCommit()
      ApplicationManager.getApplication().runWriteAction { model.commit() }
      // single() fails unless the Debug configuration is the only one after the commit.
      check(messages, OCWorkspace.getInstance(project).configurations.single().getCompilerSettings(CLanguageKind.CPP, file))
    }
    finally {
      executor.shutdown()
      ProjectManager.getInstance().closeAndDispose(project)
    }
  }

  @Test
  fun gccDefinesAndHeaderPaths() {
    for (name in listOf("p.h", "p.h.gch", "q.h")) dir.resolve(name).writeText("")
    collect("a.cpp", "g++", "-DMY_FLAG=1", "-std=c++20", "-o", "a.o", "-include", "p.h", "-include", "q.h") { messages, settings ->
      assertEquals(emptyList<CompilerInfoCache.Message>(), messages)
      assertTrue("#define MY_FLAG 1" in settings.preprocessorDefines)
      // -std=c++20 appears as __cplusplus 202002L among the collected defines.
      assertTrue("#define __cplusplus 202002L" in settings.preprocessorDefines)
      assertTrue(settings.headersSearchPaths.isNotEmpty())
      // q.h is implicit, p.h precompiled (p.h.gch beside it): precompiled ones come after
      assertEquals(listOf("q.h", "p.h"), settings.implicitIncludeUrls.map { it.substringAfterLast('/') })
    }
  }

  // A host compiler kind stored earlier gives way to the collected one
  @Test
  fun nvccHostCompilerAndToolkit() = collect("b.cu", "nvcc", "-ccbin", "g++",
                                             features = mapOf(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND to NVCCCompilerKind)) { messages, settings ->
    assertEquals(emptyList<CompilerInfoCache.Message>(), messages)
    val features = settings.compilerFeatures
    assertEquals(GCCCompilerKind, features[OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND])
    val toolkit = features[OCCompilerFeatures.CUDA_TOOLKIT] as CUDAToolkitInfo
    assertTrue(File(toolkit.path, "bin/nvcc").isFile, toolkit.path)
    val hostFlags = (features[OCCompilerFeatures.HostCompilerFlags.HOST_COMPILER_FLAGS] as CidrCompilerSwitches)
      .getList(CidrCompilerSwitches.Format.RAW)
    assertTrue(hostFlags.any { it.startsWith("--cuda-gpu-arch=sm_") }, hostFlags.toString())
    assertTrue(File(hostFlags[hostFlags.indexOf("-isystem") + 1]).isAbsolute, hostFlags.toString())
    assertTrue(settings.implicitIncludeUrls.any { it.endsWith("/cuda_runtime.h") })
  }

  @Test
  fun failingCompilerGivesError() = collect("c.cpp", "g++", "-fbogus-flag") { messages, _ ->
    assertEquals(CompilerInfoCache.Message.Type.ERROR, messages.single().type)
    assertTrue("-fbogus-flag" in messages.single().text)
  }

  @Test
  fun nvccAsItsOwnHostFails() = collect("d.cu", "nvcc", "-ccbin", "nvcc") { messages, _ ->
    assertEquals(CidrProjectModelBundle.message("nvcc.should.not.invoke.itself"), messages.single().text)
  }

  @Test
  fun canceledRunIsCollectedAgain() {
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    val executor = Executors.newSingleThreadExecutor()
    var runs = 0
    val kind = object : OCCompilerKind {
      override fun getCompilerInstance(project: Project, executable: File, workingDir: File, environment: CidrToolEnvironment,
                                       tempFilesPool: TempFilesPool): OCCompilerBase {
        // The first call throws ProcessCanceledException and later calls return a real GCC
        // instance, so the second request only succeeds if the compiler runs again.
        if (runs++ == 0) throw ProcessCanceledException()
        return GCCCompilerKind.getCompilerInstance(project, executable, workingDir, environment, tempFilesPool)
      }
    }
    val cache = CompilerInfoCache()
    // Both requests pass identical arguments and so build the same key text.
    fun request() = cache.getCompilerInfoAsync(project, CLanguageKind.CPP, CidrCompilerSwitches(emptyList()), kind, File("g++"), dir.toFile(),
                                               CidrToolEnvironment(), executor, TempFilesPool(), OCWorkspaceInterner(), dir.toString())
    try {
      // The cancellation thrown inside the async run reaches get() wrapped in an
      // ExecutionException.
      assertThrows<ExecutionException> { request().get() }
      assertNotNull(request().get().info)
    }
    finally {
      executor.shutdown()
      ProjectManager.getInstance().closeAndDispose(project)
    }
  }

  @Test
  fun ccbinOption() {
    // getCCBinOption joins "-ccbin" and the next argument with "=", and keeps
    // "--compiler-bindir=..." as given. It gives null when "-ccbin" comes last with no value.
    assertEquals("-ccbin=g++", NVCCCompiler.getCCBinOption(listOf("-O2", "-ccbin", "g++")))
    assertEquals("--compiler-bindir=/bin/cc", NVCCCompiler.getCCBinOption(listOf("--compiler-bindir=/bin/cc")))
    assertNull(NVCCCompiler.getCCBinOption(listOf("-ccbin")))
    assertEquals("-ccbin=clang++", NVCCCompiler.getHostCompilerFlag("clang++"))
  }

  @Test
  fun optionsFilterDropsOutputsAndSkipped() {
    val switches = listOf("-c", "-o", "a.o", "-MD", "-MF", "a.d", "-x", "c++", "-xc", "-Iinc", "--output-file=b.o", "-dc")
    // OCOptionsFilter drops -c, "-o a.o", -MD and "-MF a.d", plus "-x c++" and -xc for the skipped
    // -x, keeping -Iinc, --output-file=b.o and -dc. NVCCOptionsFilter, with nothing skipped, keeps
    // "-x c++" and -xc but also drops --output-file=b.o and -dc.
    assertEquals(listOf("-Iinc", "--output-file=b.o", "-dc"), OCOptionsFilter(setOf("-x")).filter(switches))
    assertEquals(listOf("-x", "c++", "-xc", "-Iinc"), NVCCOptionsFilter(emptySet()).filter(switches))
  }
}
