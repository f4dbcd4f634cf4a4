/*
 * Tests how resolve configurations are picked and listed for files. withWorkspace writes empty
 * sources and headers, a module map in inc2 and a Foo framework under a temp dir, then opens a
 * real project. It commits app Debug, app Release and lib Debug, and passes the committed ones in
 * ad, ar, ld order; the project is closed even when a check fails. Checks that set a system
 * property clear it in finally, so other tests see the default.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.CLanguageKind.CPP
import com.jetbrains.cidr.lang.settings.OCResolveContextSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations.*
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.nio.file.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

internal fun file(dir: Path, name: String) = LocalFileSystem.getInstance().findFileByPath(dir.resolve(name).toString())!!

private fun commit(model: OCWorkspace.ModifiableModel) {
  model.preCommit()
  ApplicationManager.getApplication().runWriteAction(Computable { model.commit() })
}

private fun root(dir: Path, name: String, flags: Int = HeadersSearchPath.USER) = HeadersSearchPath(dir.resolve(name).toString(), flags)

// app|Debug (a.cpp, inc1, p.h precompiled), app|Release (a.cpp, inc1), lib|Debug (c.cpp, e.cpp, inc2, fw)
internal fun withWorkspace(dir: Path, action: (Project, List<OCResolveConfiguration>) -> Unit) {
  for (name in listOf("src/a.cpp", "src/c.cpp", "src/e.cpp", "src/d.h", "p.h", "inc1/x.h", "inc1/sub/y.hpp", "inc1/noext",
                      "inc1/notes.txt", "inc2/z.h", "ext/m.h", "inc3/w.h", "fw/Foo.framework/Headers/Foo.h", "fw/Foo.framework/Headers/Priv.h")) {
    dir.resolve(name).createParentDirectories().writeText("")
  }
  // The module map in inc2 names ../ext/m.h, a header lying outside every search root.
  dir.resolve("inc2/module.modulemap").writeText("module M { header \"../ext/m.h\" }")
  // Foo's module map declares Foo.h as umbrella header and Priv.h as private header.
  dir.resolve("fw/Foo.framework/Modules/module.modulemap").createParentDirectories()
    .writeText("framework module Foo {\n  umbrella header \"Foo.h\"\n  private header \"Priv.h\"\n}")
  val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
  try {
    val ws = OCWorkspace.getInstance(project)
    val model = ws.getModifiableModel("Test", true)
    fun add(id: String, name: String, variant: String, roots: List<HeadersSearchPath>, vararg sources: String) =
      model.addConfiguration(id, name, OCVariant(variant)).apply {
        defaultCompilerSettings.setHeadersSearchPaths(roots)
        sources.forEach { addSource(file(dir, "src/$it"), CPP) }
      }
    // Only app Debug gets p.h as an implicit include, and p.h is indexed with ad alone below.
    add("ad", "app", "Debug", listOf(root(dir, "inc1")), "a.cpp").defaultCompilerSettings.setImplicitIncludes(listOf(file(dir, "p.h")))
    add("ar", "app", "Release", listOf(root(dir, "inc1")), "a.cpp")
    add("ld", "lib", "Debug", listOf(root(dir, "inc2"), root(dir, "fw", HeadersSearchPath.FRAMEWORKS)), "c.cpp", "e.cpp")
    commit(model)
    action(project, listOf("ad", "ar", "ld").map { ws.getConfigurationById(it)!! })
  }
  finally {
    ProjectManager.getInstance().closeAndDispose(project)
  }
}

class OCResolveConfigurationsTest {
  @TempDir
  lateinit var dir: Path

  private fun choose(project: Project, vararg configs: OCResolveConfiguration) =
    findPreselectedOrSuitableConfiguration(project, configs.toList()).let { it.first to it.second }

  @Test
  fun preselectedOrSuitable() = withWorkspace(dir) { project, (ad, ar, ld) ->
    assertEquals(ad to false, choose(project, ld, ar, ad))
    // Before this, with nothing selected, ad is chosen from ld, ar, ad and the flag is false. Once
    // ar is selected, it is chosen with the flag true.
    OCResolveContextSettings.getInstance(project).setSelectedConfiguration(ar)
    assertEquals(ar to true, choose(project, ld, ar, ad))
    // The selection does not reach files ar lacks: c.cpp is only in ld, so ld is preselected for
    // it.
    assertEquals(ar, getPreselectedConfiguration(file(dir, "src/a.cpp"), project))
    assertEquals(ld, getPreselectedConfiguration(file(dir, "src/c.cpp"), project))
  }

  @Test
  fun configurationsForIndexing() = withWorkspace(dir) { project, (ad, ar, ld) ->
    fun of(name: String) = getAllBuildConfigurationsForIndexing(file(dir, name), project).toSet()
    assertEquals(setOf(ad), of("p.h"))
    assertEquals(setOf(ad, ar), of("src/a.cpp"))
    // No configuration lists ext/m.h or has ext as a root, yet it goes to ld, whose root inc2
    // holds the module map naming it.
    assertEquals(setOf(ld), of("ext/m.h"))
    // d.h sits beside the sources but is on no include path. By default it goes to ad; with the
    // discovery property set it goes to ld.
    assertEquals(setOf(ad), of("src/d.h"))
    System.setProperty("cidr.resolve.configuration.discovery", "true")
    try {
      assertEquals(setOf(ld), of("src/d.h"))
    }
    finally {
      System.clearProperty("cidr.resolve.configuration.discovery")
    }
  }

  @Test
  fun headerFilesToBuildSymbols() = withWorkspace(dir) { project, _ ->
    fun headers() = getHeaderFilesToBuildSymbols(project).map { dir.relativize(it.toNioPath()).toString() }.toSet()
    // notes.txt is left out while the extension-less noext is kept. p.h, src/d.h and the framework
    // headers are absent under the default platform prefix.
    assertEquals(setOf("inc1/x.h", "inc1/sub/y.hpp", "inc1/noext", "inc2/z.h", "ext/m.h"), headers())
    // Under the AppCode prefix the framework root counts: Foo.h is listed and Priv.h is not.
    // Replacing inc2 with inc3 drops z.h and ext/m.h.
    System.setProperty("idea.platform.prefix", "AppCode")
    try {
      val model = OCWorkspace.getInstance(project).getModifiableModel("Test")
      model.getConfigurationById("ld")!!.defaultCompilerSettings
        .setHeadersSearchPaths(listOf(root(dir, "inc3"), root(dir, "fw", HeadersSearchPath.FRAMEWORKS)))
      commit(model)
      assertEquals(setOf("inc1/x.h", "inc1/sub/y.hpp", "inc1/noext", "inc3/w.h", "fw/Foo.framework/Headers/Foo.h"), headers())
    }
    finally {
      System.clearProperty("idea.platform.prefix")
    }
  }

  @Test
  fun userSelectionIsKeptUntilRunConfigurationChanges() = withWorkspace(dir) { project, (ad, ar, ld) ->
    val settings = OCResolveContextSettings.getInstance(project)
    val listener = OCWorkspaceRunConfigurationListener.getInstance(project)
    settings.setSelectedConfiguration(ld)
    // The state is captured while ld is selected, so it can be reloaded after the reset clears
    // that choice.
    val state = settings.state
    settings.resetConfigurationPriorities()
    assertEquals(ad to false, choose(project, ad, ar, ld))
    settings.loadState(state)
    // After the reload, the run configuration changing to ad keeps ld with true. Its change to ar
    // then drops ld, and ad is chosen with false.
    listener.selectedResolveConfigurationChanged(ad)
    assertEquals(ld to true, choose(project, ad, ar, ld))
    listener.selectedResolveConfigurationChanged(ar)
    assertEquals(ad to false, choose(project, ad, ar, ld))
  }

  @Test
  fun selectedIdThatNoConfigurationHasIsIgnored() = withWorkspace(dir) { project, (ad, _, ld) ->
    OCResolveContextSettings.getInstance(project).loadState(OCResolveContextSettings.State().apply { configuration = "gone" })
    assertEquals(ad to false, choose(project, ld, ad))
  }

  @Test
  fun closestToRunConfigurationIsPreselected() = withWorkspace(dir) { project, (ad, ar, ld) ->
    val listener = OCWorkspaceRunConfigurationListener.getInstance(project)
    // With ar as run configuration, ad is chosen with true from ld and ad, and ld alone gives
    // false. With ld as run configuration, ad is again chosen with true from ar and ad.
    listener.selectedResolveConfigurationChanged(ar)
    assertEquals(ad to true, choose(project, ld, ad))
    assertEquals(ld to false, choose(project, ld))
    listener.selectedResolveConfigurationChanged(ld)
    assertEquals(ad to true, choose(project, ar, ad))
  }
}
