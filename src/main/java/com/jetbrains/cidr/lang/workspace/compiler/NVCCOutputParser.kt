/*
 * Extracts the host compiler, its flags, the C++ standard and the CUDA install directory from
 * nvcc's dry-run lines, and finds executables on the PATH those lines report. Every field is set
 * once in init, and a field whose line is missing stays empty.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Matches a version such as V12.4.131 and captures 12.4.131, which the triplet regex then splits
 * into three numbers.
 */
val NVCC_VERSION_RE = Regex("""V(\d+\.\d+\.\d+)""")
val NVCC_VERSION_TRIPLET_RE = Regex("""(\d+)\.(\d+)\.(\d+)""")
private val CUDAFE_STD_RE = Regex("""--c\+\+(\d+)""")

// Reads the `#$ ` lines of `nvcc --dryrun`
class NVCCOutputParser(lines: List<String>, private val environment: CidrToolEnvironment) {
  var compiler = ""
    private set
  var flags = emptyList<String>()
    private set
  var cxxStandard = ""
    private set
  var cudaInstallDir = ""
    private set
  private var path = emptyList<String>()

  init {
    for (line in lines.filter { it.startsWith("#$ ") }.map { it.substring(3) }) {
      when {
        line.startsWith("TOP=") -> cudaInstallDir = line.substring(4)
        line.startsWith("PATH=") -> path = line.substring(5).split(File.pathSeparatorChar)
        // For example, "cudafe++ ... --c++17 ..." yields -std=c++17, and a later cudafe++ line
        // overrides an earlier one.
        line.startsWith("cudafe++ ") -> CUDAFE_STD_RE.find(line)?.let { cxxStandard = "-std=c++" + it.groupValues[1] }
        // Only the first line that preprocesses as C++ is used.
        compiler.isEmpty() && "-E -x c++" in line -> {
          // the host preprocessing: `<compiler> <flags> <input> -o <output>`
          val args = split(line).toMutableList()
          compiler = args.removeAt(0)
          val o = args.indexOf("-o")
          // Removes -o and its value, or just -o when it is the last argument.
          if (o >= 0) args.subList(o, minOf(o + 2, args.size)).clear()
          // The last remaining argument is the input file, so it is dropped.
          flags = args.dropLast(1)
        }
      }
    }
  }

  // Returns the first PATH entry where name is executable, or null when none is.
  fun getFullCompilerPath(name: String): Path? =
    path.map { environment.hostMachine.getPath(it).resolve(name) }.firstOrNull { Files.isExecutable(it) }

  // Splits on unquoted whitespace. Quotes group text and are removed, and inside quotes a
  // backslash escapes only a quote or a backslash. For example, a "b c" "" gives a, b c and an
  // empty argument.
  private fun split(line: String): List<String> {
    val result = ArrayList<String>()
    val arg = StringBuilder()
    var quoted = false
    var any = false
    var i = 0
    while (i < line.length) {
      val c = line[i++]
      when {
        c == '"' -> { quoted = !quoted; any = true }
        quoted && c == '\\' && i < line.length && line[i] in "\"\\" -> arg.append(line[i++])
        !quoted && c.isWhitespace() -> if (any) { result.add(arg.toString()); arg.clear(); any = false }
        else -> { arg.append(c); any = true }
      }
    }
    if (any) result.add(arg.toString())
    return result
  }
}
