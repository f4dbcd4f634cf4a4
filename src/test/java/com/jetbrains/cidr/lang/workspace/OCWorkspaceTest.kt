/*
 * Tests the workspace model against real projects opened in a temp dir. It covers building
 * configurations through a modifiable model, how compiler settings layer, and which modification
 * trackers count up. It also covers saving and reloading the state file, and what happens to that
 * file when it is altered or caches are invalidated. open closes the project in finally. commit
 * calls preCommit, then commit inside a write action, and returns commit's Boolean.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.ide.caches.CachesInvalidator
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.CLanguageKind.C
import com.jetbrains.cidr.lang.CLanguageKind.CPP
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCWorkspaceFilePointers.Companion.isFileSystemRoot
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.writeBytes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class OCWorkspaceTest {
  @TempDir
  lateinit var dir: Path

  companion object {
    init {
      // Runs when the class is initialized, so every project here, and the state file it saves,
      // lives under a fresh temp system folder.
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    }
  }

  /**
   * Builds the URL by concatenation, so it works for files that never exist, such as b.c and c.c.
   */
  private fun url(name: String) = "file://" + dir.resolve(name)
  /**
   * Refreshes before the lookup, so files created on disk during a test are found.
   */
  private fun file(name: String) = LocalFileSystem.getInstance().refreshAndFindFileByPath(dir.resolve(name).toString())!!

  private fun <T> open(action: (Project, OCWorkspace) -> T): T {
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    try {
      return action(project, OCWorkspace.getInstance(project))
    }
    finally {
      ProjectManager.getInstance().closeAndDispose(project)
    }
  }

  private fun commit(model: OCWorkspace.ModifiableModel): Boolean {
    model.preCommit()
    return ApplicationManager.getApplication().runWriteAction(Computable { model.commit() })
  }

  private fun buildOne(ws: OCWorkspace) {
    val model = ws.getModifiableModel("Test", true)
    model.addConfiguration("d", "Debug").addSource(url("a.cpp"), CPP)
    assertTrue(commit(model))
  }

  @Test
  fun buildsAndQueriesConfigurations() = open { _, ws ->
    dir.resolve("a.cpp").createFile()
    val tracker = ws.modificationTrackers.resolveConfigurationsTracker
    val count = tracker.modificationCount
    val model = ws.getModifiableModel("Test", true)
    model.setClientVersion(3)
    val debug = model.addConfiguration("d", "Debug")
    val release = model.addConfiguration("r", "Release", OCVariant("x64"))
    // Reusing the id "d" throws IllegalStateException, and the model stays usable for the steps
    // after it.
    assertThrows<IllegalStateException> { model.addConfiguration("d", "Other") }
    debug.addSource(file("a.cpp"), CPP)
    debug.addSource(url("b.c"), C)
    release.addSource(url("a.cpp"), CPP)
    release.addSource(url("c.c"), C)
    // c.c is removed from Release again before the commit, so no configuration lists it
    // afterwards.
    release.removeSource(url("c.c"))
    assertTrue(commit(model))

    assertTrue(tracker.modificationCount > count)
    // A configuration given a variant is displayed as name and variant joined by " | ", so r shows
    // as "Release | x64" while d shows as plain "Debug".
    assertEquals(listOf("Debug", "Release | x64"), ws.configurations.sorted().map { it.displayName })
    assertEquals(2, ws.getConfigurations("Test").size)
    assertEquals(3, ws.getClientVersion("Test"))
    assertEquals(setOf("d", "r"), ws.getConfigurationsForFile(file("a.cpp")).map { it.uniqueId }.toSet())
    assertEquals(listOf("d"), ws.getConfigurationsForFile(url("b.c")).map { it.uniqueId })
    assertTrue(ws.getConfigurationsForFile(url("c.c")).isEmpty())
    val config = ws.getConfigurationById("d")!!
    assertEquals(C, config.getDeclaredLanguageKind(url("b.c")))
    assertEquals(setOf(C, CPP), config.enabledLanguageKinds)
    assertEquals(listOf(file("a.cpp")), config.sources.toList())
    assertEquals(2, config.allCompilerSettings.count())
    // A fresh model with no changes commits to false.
    assertFalse(commit(ws.getModifiableModel("Test")))
  }

  @Test
  fun changedSettingsCountUpOnlyTheirTracker() = open { _, ws ->
    buildOne(ws)
    val trackers = ws.modificationTrackers.run { listOf(resolveConfigurationsTracker, sourceFilesTracker, compilerSettingsTracker) }
    val counts = trackers.map { it.modificationCount }
    val model = ws.getModifiableModel("Test")
    model.getConfigurationById("d")!!.getSourceCompilerSettings(url("a.cpp"))!!.setPreprocessorDefines(listOf("X"))
    assertTrue(commit(model))
    // Changing one source's defines bumps only the compiler settings tracker, by exactly one.
    assertEquals(listOf(0L, 0L, 1L), trackers.map { it.modificationCount }.zip(counts) { a, b -> a - b })
  }

  @Test
  fun sourceSettingsOverLanguageOverDefaults() = open { _, ws ->
    val model = ws.getModifiableModel("Test", true)
    val config = model.addConfiguration("d", "Debug")
    config.defaultCompilerSettings.setPreprocessorDefines(listOf("A"))
    config.defaultCompilerSettings.setCompilerSwitches(CidrCompilerSwitches(listOf("-O0")))
    config.getLanguageCompilerSettings(CPP).setPreprocessorDefines(listOf("B"))
    // Source settings override language settings, which override the defaults, field by field.
    // a.cpp gets define C from its source settings and switch -O0 from the defaults.
    config.addSource(url("a.cpp"), CPP).setPreprocessorDefines(listOf("C"))
    // clear() wipes b.c's own settings after module paths were set, so b.c ends up with none.
    config.addSource(url("b.c"), C).apply { setModuleSearchPaths(listOf(ModuleSearchPath("m"))) }.clear()
    commit(model)

    val committed = ws.getConfigurationById("d")!!
    val source = committed.getCompilerSettings(CPP, url("a.cpp"))
    assertEquals(listOf("C"), source.preprocessorDefines)
    assertEquals(CidrCompilerSwitches(listOf("-O0")), source.compilerSwitches)
    assertEquals(listOf("B"), committed.getCompilerSettings(CPP).preprocessorDefines)
    // Asking for a.cpp as C skips both the a.cpp source settings and the C++ language settings,
    // leaving the default define A.
    assertEquals(listOf("A"), committed.getCompilerSettings(C, url("a.cpp")).preprocessorDefines)
    assertTrue(source.cachingKey != committed.getCompilerSettings(CPP).cachingKey)
    assertEquals(emptyList<ModuleSearchPath>(), committed.getCompilerSettings(C, url("b.c")).moduleSearchPaths)
  }

  @Test
  fun stateFileRoundTrip() {
    dir.resolve("inc").createDirectories()
    val features = mapOf<OCCompilerFeatures.Type<*>, Any>(OCCompilerFeatures.HAS_STD_MODULE_SEARCH_PATHS to true,
                         OCCompilerFeatures.HostCompilerFlags.HOST_COMPILER_FLAGS to CidrCompilerSwitches(listOf("-x")))
    // The caching key is read in the first session and compared in the second, so it must survive
    // the save and reload.
    val key = open { _, ws ->
      val model = ws.getModifiableModel("Test", true)
      model.setClientVersion(2)
      val settings = model.addConfiguration("d", "Debug").addSource(url("a.cpp"), CPP)
      settings.setCompiler(GCCCompilerKind, dir.resolve("g++").toFile(), dir.toFile())
      settings.setHeadersSearchPaths(listOf(HeadersSearchPath(dir.resolve("inc").toString(), HeadersSearchPath.USER)))
      settings.setCompilerFeatures(features)
      // The mapping is stored under a backslash path and found below with a forward-slash path.
      settings.setMappedIncludeUrls(mapOf("x\\y.h" to url("y.h")))
      commit(model)
      ws.getConfigurationById("d")!!.getCompilerSettings(CPP, url("a.cpp")).cachingKey!!
    }
    open { _, ws ->
      assertTrue((ws as OCWorkspaceImpl).initialized)
      assertEquals(2, ws.getClientVersion("Test"))
      val settings = ws.getConfigurationById("d")!!.getCompilerSettings(CPP, url("a.cpp"))
      assertEquals(key, settings.cachingKey)
      assertEquals(GCCCompilerKind, settings.compilerKind)
      assertEquals(features, settings.compilerFeatures)
      assertEquals(url("y.h"), settings.getMappedIncludeUrl("x/y.h"))
      assertEquals(listOf(file("inc")), settings.headersSearchRoots.allRoots.map { it.virtualFile })
    }
  }

  @Test
  fun otherVersionIgnoredAndBrokenFileDeleted() {
    val stateFile = open { project, ws -> buildOne(ws); stateFile(project) }
    // The saved file is overwritten twice. With the first bytes the workspace opens empty and the
    // file is kept; with the second it opens empty and the file is deleted.
    stateFile.writeBytes(byteArrayOf(0, 0, 0, 57))
    open { _, ws -> assertTrue(ws.configurations.isEmpty() && stateFile.exists()) }
    stateFile.writeBytes(byteArrayOf(0, 0, 0, 58, 1))
    open { _, ws -> assertTrue(ws.configurations.isEmpty() && !stateFile.exists()) }
  }

  @Test
  fun invalidatedCachesStartEmpty() {
    // The IDE saves well after a commit and restarts after invalidating: file times may be some milliseconds coarser
    // than the clock
    val stateFile = open { project, ws -> buildOne(ws); Thread.sleep(20); stateFile(project) }
    // The invalidating session must not rewrite the state file, so its modification time has to
    // match this one.
    val saved = stateFile.getLastModifiedTime()
    try {
      open { _, _ ->
        ExtensionPointName<CachesInvalidator>("com.intellij.cachesInvalidator").extensionList.forEach { it.invalidateCaches() }
        Thread.sleep(20)
      }
      assertEquals(saved, stateFile.getLastModifiedTime())
      // After invalidation the next open starts empty and deletes the file. A workspace built in
      // that session is then saved and read back with its one configuration.
      open { _, ws -> assertTrue(ws.configurations.isEmpty() && !stateFile.exists()); buildOne(ws) }
      open { _, ws -> assertEquals(1, ws.configurations.size) }
    }
    finally {
      // Files.delete throws if the file is missing, so invalidation must have left this marker;
      // removing it keeps it from outliving the test.
      Files.delete(cacheDirBrokenMarkerInTests)
    }
  }

  @Test
  fun sourceCreatedAfterCommitIsFoundAfterRefresh() = open { _, ws ->
    buildOne(ws)
    val tracker = ws.modificationTrackers.sourceFilesTracker
    val count = tracker.modificationCount
    // a.cpp was added by URL before it existed. Creating it and refreshing synchronously makes it
    // findable and counts up the source files tracker.
    dir.resolve("a.cpp").createFile()
    LocalFileSystem.getInstance().refresh(false)
    assertEquals(listOf("d"), ws.getConfigurationsForFile(file("a.cpp")).map { it.uniqueId })
    assertTrue(tracker.modificationCount > count)
  }

  @Test
  fun fileSystemRoots() {
    assertTrue(isFileSystemRoot("file:///"))
    assertTrue(isFileSystemRoot("file:///./"))
    assertFalse(isFileSystemRoot("file://"))
    assertFalse(isFileSystemRoot("file:///usr"))
    assertFalse(isFileSystemRoot("temp:///"))
  }
}
