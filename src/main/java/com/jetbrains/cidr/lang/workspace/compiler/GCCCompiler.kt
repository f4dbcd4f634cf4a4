/*
 * Runs a GCC-style compiler with the configured switches on an empty temporary source to learn its
 * macros, header search list and forced includes. The temporary file is deleted in finally, even
 * when the run or a check throws.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File

// gcc, clang and the like: predefined macros and search lists of `-E -dM -v` on an empty file
class GCCCompiler(executable: File, workingDirectory: File, environment: CidrToolEnvironment, tempFilesPool: TempFilesPool) :
  OCCompilerBase(executable, workingDirectory, environment, tempFilesPool) {

  @Throws(ExecutionException::class)
  override fun collectInfo(languageKind: OCLanguageKind, originalSwitches: CidrCompilerSwitches): CompilerInfo {
    // Output and dependency-file options are stripped first, so the -o target is dropped and the
    // preprocessed macros come back on stdout.
    val switches = filterOptions(originalSwitches, emptySet())
    val list = switches.getList(CidrCompilerSwitches.Format.RAW)
    val host = myEnvironment.hostMachine
    val isC = languageKind == CLanguageKind.C
    // Only C gets a .c file; every other language kind is treated as C++, and the -x switch below
    // follows the same choice.
    val file = myTempFilesPool.writeToTempFile(host, "", host.tempDirectory, "compiler-file", if (isC) ".c" else ".cpp")
    try {
      val cl = newCommandLine(list + listOf("-x", if (isC) "c" else "c++", "-E", "-dM", "-v", myEnvironment.toEnvPath(file.toString())))
      val output = outCompilerRunner.run(cl, myEnvironment)
      // A non-zero exit throws here, before any parsing.
      checkCompilerOutput(output, cl.commandLineString)

      val paths = ArrayList<HeadersSearchPath>()
      // kind is the flag of the list being read: USER after the quoted-include header, SYSTEM
      // after the angle-include header, and 0 outside any list.
      var kind = 0
      for (line in output.stderrLines) {
        when {
          line.startsWith("#include \"") -> kind = HeadersSearchPath.USER
          line.startsWith("#include <") -> kind = HeadersSearchPath.SYSTEM
          line.startsWith("End of search list") -> kind = 0
          // Only indented lines inside a list are entries, and every other line is ignored.
          kind != 0 && line.startsWith(" ") -> {
            val path = line.trim().removeSuffix(" (framework directory)")
            // For " /Library/Frameworks (framework directory)" the suffix makes the path shorter,
            // so SYSTEM 2 becomes 2 or 4, which is 6.
            val flags = if (path.length < line.trim().length) kind or HeadersSearchPath.FRAMEWORKS else kind
            // Relative entries are resolved against the working directory before being
            // canonicalized.
            paths.add(HeadersSearchPath(toCanonicalPath(host, myWorkingDirectory.resolve(path).path), flags))
          }
        }
      }
      // -include files: from the working directory, else the search path; those with a .gch beside are precompiled
      val dirs = listOf(myWorkingDirectory.path) + paths.map { it.path }
      // zipWithNext pairs each switch with the one after it, so only the separate form "-include
      // name" is caught, and the first directory holding the name wins.
      val includes = list.zipWithNext().filter { it.first == "-include" }.map { (_, name) ->
        val found = dirs.map { File(it).resolve(name) }.firstOrNull { it.isFile } ?: myWorkingDirectory.resolve(name)
        File(toCanonicalPath(host, found.path))
      }
      // For example, pch.h counts as precompiled when pch.h.gch is a file beside it.
      val (precompiled, implicit) = includes.partition { File(it.path + ".gch").isFile }

      return CompilerInfo(switches,
                          output.stdoutLines.filter { it.startsWith("#define ") },
                          emptyMap(),
                          paths,
                          implicit,
                          precompiled,
                          emptyList(),
                          output.stderrLines.filter { "warning:" in it },
                          output.exitCode)
    }
    finally {
      myTempFilesPool.delete(file)
    }
  }
}
