/*
 * Tests the action that creates C++ module interface files. It is disabled under -std=c++17 and
 * enabled under -std=c++20. Its dialog offers six extensions, and it writes each accepted file
 * with an "export module" line while some names produce no file. withProject opens a real project
 * and commits one Debug configuration carrying the given -std switch. It hands the body a
 * DataContext naming the project and the selected file, and it closes the project even when the
 * body throws.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.UiInterceptors
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OCNewModuleFileActionTest {
  @TempDir
  lateinit var dir: Path

  companion object {
    init {
      // Runs when the class is initialized, before any test, so every project opened here keeps
      // its system data in a fresh temp folder.
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    }
  }

  // opens a project at [root] whose configuration has the C++ switch [std]; [file] is the selected file
  private fun <T> withProject(root: Path, std: String, file: Path, body: (DataContext) -> T): T {
    val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!
    try {
      val model = OCWorkspace.getInstance(project).getModifiableModel("Test", true)
      model.addConfiguration("d", "Debug").getLanguageCompilerSettings(CLanguageKind.CPP)
        .setCompilerSwitches(CidrCompilerSwitches(listOf(std)))
      model.preCommit()
      ApplicationManager.getApplication().runWriteAction(Computable { model.commit() })
      val selected = LocalFileSystem.getInstance().findFileByPath(file.toString())
      // The context answers only the PROJECT and VIRTUAL_FILE keys, by key name; any other key
      // gives null.
      return body(DataContext {
        when (it) {
          CommonDataKeys.PROJECT.name -> project
          CommonDataKeys.VIRTUAL_FILE.name -> selected
          else -> null
        }
      })
    }
    finally {
      ProjectManager.getInstance().closeAndDispose(project)
    }
  }

  @Test
  fun enabledOnlyWhenStandardAllowsModules() {
    val enabled = listOf("c++17", "c++20").map { std ->
      val root = dir.resolve(std).createDirectories()
      // Each standard gets its own project folder, and the selected file is that folder itself.
      withProject(root, "-std=$std", root) { ctx ->
        Presentation().also { OCNewModuleFileAction().update(AnActionEvent(ctx, it)) }.isEnabled
      }
    }
    // In list order, c++17 leaves the action disabled and c++20 enables it.
    assertEquals(listOf(false, true), enabled)
  }

  @Test
  fun createsModuleFilesAndRejectsOtherNames() {
    val src = dir.resolve("src").createDirectories()
    withProject(dir, "-std=c++20", src.resolve("main.cpp").createFile()) { ctx ->
      val action = OCNewModuleFileAction()
      // Each pair is a typed name and a chosen extension. "math.core" with .ixx gives
      // math.core.ixx declaring module math.core. "io.cppm" already ends in an offered extension,
      // so it stays io.cppm declaring module io, and the chosen .ixx is not appended. "net" with
      // .mpp gives net.mpp. "1math" and "a..b" produce no file, as the assertion below shows.
      for ((name, choice) in listOf("math.core" to ".ixx", "io.cppm" to ".ixx", "net" to ".mpp", "1math" to ".ixx", "a..b" to ".ixx")) {
        // The interceptor fills in and closes the next dialog instead of showing it. One is
        // registered per pass, before actionPerformed opens the dialog.
        UiInterceptors.register(object : UiInterceptors.UiInterceptor<OCNewModuleFileAction.MyCreateFileDialog>(
          OCNewModuleFileAction.MyCreateFileDialog::class.java) {
          override fun doIntercept(component: OCNewModuleFileAction.MyCreateFileDialog) {
            assertEquals(listOf(".ixx", ".cppm", ".ccm", ".cxxm", ".c++m", ".mpp"), component.choices)
            component.name = name
            component.choose(choice)
            component.close(DialogWrapper.OK_EXIT_CODE)
          }
        })
        action.actionPerformed(AnActionEvent(ctx, Presentation()))
      }
    }
    assertEquals(mapOf("main.cpp" to "", "math.core.ixx" to "export module math.core;\n", "io.cppm" to "export module io;\n",
                       "net.mpp" to "export module net;\n"),
                 src.listDirectoryEntries().associate { it.name to it.readText() })
  }
}
