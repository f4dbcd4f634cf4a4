// The start: opens a project folder, optionally builds one configuration from the given sources, prints the workspace.
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCNewModuleFileAction
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.collectCompilerSettingsAsync
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import java.io.File
import java.util.concurrent.Executors

/**
 * Loads the project folder named by the first argument and, when source paths follow, adds a Debug
 * configuration to a modifiable workspace model, giving each source a language, a compiler found
 * on PATH and the switches from CXXFLAGS. Compiler settings for that configuration are then
 * collected on a two-thread pool, their messages printed, and the model committed. Afterwards
 * every workspace configuration is printed with its sources' settings, followed by the preselected
 * configuration and whether the new module file action is enabled for the folder.
 */
fun main(args: Array<String>) {
  // With no arguments, error throws IllegalStateException carrying the usage text; a relative path
  // is resolved against the working directory.
  val dir = File(args.firstOrNull() ?: error("usage: PROJECT_DIR [SOURCE...]")).absoluteFile
  val project = ProjectManager.getInstance().loadAndOpenProject(dir.path)!!
  val workspace = OCWorkspace.getInstance(project)
  val sources = args.drop(1).map { File(it).absoluteFile }
  if (sources.isNotEmpty()) {
    val environment = CidrToolEnvironment()
    // CXXFLAGS is split on single spaces with empty pieces dropped, so "-O2  -g" gives [-O2, -g];
    // when it is unset the list is empty, and the same switches go to every source.
    val switches = CidrCompilerSwitches(System.getenv("CXXFLAGS")?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList())
    val model = workspace.getModifiableModel("Example", true)
    val config = model.addConfiguration("Debug", "Debug")
    for (source in sources) {
      // Only .c counts as C; .cu and every other extension are treated as C++, so kernel.cu gets
      // CPP together with nvcc.
      val language = if (source.extension == "c") CLanguageKind.C else CLanguageKind.CPP
      val name = when (source.extension) { "cu" -> "nvcc"; "c" -> "gcc"; else -> "g++" }
      // Takes the first PATH entry that holds an executable file with that name; first throws
      // NoSuchElementException when none does.
      val compiler = System.getenv("PATH").split(File.pathSeparator).map { File(it, name) }.first { it.canExecute() }
      // refreshAndFindFileByPath refreshes the file system before looking, so a file created after
      // startup is found; !! ends the run if it is still missing.
      val settings = config.addSource(LocalFileSystem.getInstance().refreshAndFindFileByPath(source.path)!!, language)
      settings.setCompiler(OCCompilerResolver.resolve(project, compiler.toPath(), environment), compiler, dir)
      settings.setCompilerSwitches(switches)
    }
    val executor = Executors.newFixedThreadPool(2)
    val messages = collectCompilerSettingsAsync(config, environment, dir.path, CompilerInfoCache(), executor, TempFilesPool(),
                                                model.interner) {}.get()
    // A fixed pool's threads are not daemons and would keep the JVM running without shutdown.
    executor.shutdown()
    messages.forEach { println("${it.type}: ${it.text}") }
    model.preCommit()
    ApplicationManager.getApplication().runWriteAction { model.commit() }
  }
  // Runs whether or not sources were given, so configurations the project already had are printed
  // as well.
  for (config in workspace.configurations) {
    println(config.displayName)
    for (source in config.sources) {
      val language = config.getDeclaredLanguageKind(source)!!
      val settings = config.getCompilerSettings(language, source)
      println("  ${source.name}: $language, ${settings.compilerKind}, ${settings.preprocessorDefines.size} defines")
      settings.headersSearchPaths.forEach { println("    header path ${it.path}") }
      println("    features ${settings.compilerFeatures.keys.joinToString()}")
    }
  }
  println("Selected: " + OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, workspace.configurations).first?.displayName)
  val folder = LocalFileSystem.getInstance().findFileByPath(dir.path)
  val event = AnActionEvent(DataContext { id ->
    when (id) { CommonDataKeys.PROJECT.name -> project; CommonDataKeys.VIRTUAL_FILE.name -> folder; else -> null }
  }, Presentation())
  OCNewModuleFileAction().update(event)
  println("New C++ Module File enabled: ${event.presentation.isEnabled}")
  ProjectManager.getInstance().closeAndDispose(project)
}
