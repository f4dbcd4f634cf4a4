/*
 * Works out compiler settings for CUDA sources by running nvcc in dry-run mode on an empty
 * temporary .cu file, without compiling anything. The dry-run output is parsed to find the host
 * C++ compiler and its flags. That compiler is then queried for defines, include paths and
 * features, and the result is returned as the nvcc compiler info with CUDA-specific features
 * added. Before any of this, the constructor has already run nvcc once with --version, and the
 * parsed version decides whether unknown arguments may be forwarded to the host compiler.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.system.OS
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.system.HostMachine
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.VisibleForTesting

class NVCCCompiler(val project: Project, executable: File, workingDirectory: File, environment: CidrToolEnvironment, tempFilesPool: TempFilesPool) :
  OCCompilerBase(executable, workingDirectory, environment, tempFilesPool) {

  /**
   * Set during construction, so creating an instance starts an nvcc --version process; null if no
   * version triplet could be read.
   */
  private val myVersion = parseVersionString()

  @VisibleForTesting
  fun readVersion(): String? = doReadVersion(listOf("--version"))
  {
    // Reads stdout and falls back to stderr only when stdout is empty; group 1 of the regex is the
    // version text.
    val text = it.stdout.ifEmpty { it.stderr }
    NVCC_VERSION_RE.find(text)?.groups?.get(1)?.value
  }

  private fun supportsForwardingUnknownArguments(): Boolean {
    // A null version counts as unsupported; 10.2.19 or any later version enables forwarding.
    return myVersion?.isOrGreaterThan(10, 2, 19) == true;
  }

  private fun parseVersionString(): Version? {
    val version = readVersion() ?: return null

    // The whole version string must match the three-part pattern, otherwise no version is kept.
    val result: MatchResult = NVCC_VERSION_TRIPLET_RE.matchEntire(version) ?: return null

    val groupValues = result.groupValues
    return Version(groupValues[1].toInt(), groupValues[2].toInt(), groupValues[3].toInt())
  }

  private fun getCUDAArchFromMacro(switches: List<String>): String? {
    // __CUDA_ARCH__ is preferred; the list macro is searched only when that define is absent.
    return switches.find { it.startsWith("-D__CUDA_ARCH__") }
           ?: // __CUDA_ARCH_LIST__ may list several architectures, so we take the first
           // one
           switches.find { it.startsWith("-D__CUDA_ARCH_LIST__") }?.substringBefore(",")
  }

  private fun fromCUDAArch(switches: List<String>): String? {
    val cudaArch = getCUDAArchFromMacro(switches) ?: return null

    // Extract architecture
    val arch = cudaArch.substringAfter("=").dropLast(1)

    return "sm_$arch"
  }

  private fun getComputeCapability(switches: List<String>, orig: CidrCompilerSwitches): String {
    // Host-compiler switches are searched before the original nvcc switches. When neither holds an
    // architecture macro, sm_52 is used.
    val switchList = switches + orig.getList(CidrCompilerSwitches.Format.RAW)
    return "--cuda-gpu-arch=" + (fromCUDAArch(switchList) ?: "sm_52")
  }

  private fun adjustMSVCFlags(switches: List<String>): List<String> = switches.map { switch ->
    when {
      // Rewrites MSVC-style options such as "/DFOO" to "-DFOO", but leaves values that File treats
      // as absolute paths unchanged.
      switch.startsWith("/") && !File(switch).isAbsolute -> "-" + switch.drop(1)
      else -> switch
    }
  }

  @Throws(ExecutionException::class)
  override fun collectInfo(languageKind: OCLanguageKind, originalSwitches: CidrCompilerSwitches): CompilerInfo {
    return runNVCC(filterOptions(originalSwitches, emptySet()))
  }

  override fun filterOptions(switches: CidrCompilerSwitches, skipOptions: Set<String>): CidrCompilerSwitches {
    // Everything from the first "&&" token onward is dropped, so ["-O2", "&&", "echo"] keeps only
    // ["-O2"].
    val cleanSwitches = CidrCompilerSwitches(switches.getList(CidrCompilerSwitches.Format.RAW).takeWhile { it != "&&" })
    return super.filterOptions(cleanSwitches, skipOptions)
  }

  override fun createOptionsFilter(skipOptions: Set<String>): OCOptionsFilter {
    return NVCCOptionsFilter(skipOptions)
  }

  private fun filterDuplicateCCBin(list: List<String>): List<String> {
    // Keeps only the last host-compiler option, together with its value when the value is a
    // separate token. For example, ["-ccbin", "gcc", "-ccbin=clang"] gives ["-ccbin=clang"]: "gcc"
    // is skipped because it follows a ccbin flag that is not the last one.
    val size = list.count { it.startsWith("-ccbin") || it.startsWith("--compiler-bindir") }
    if (size <= 1) return list

    val filtered = ArrayList<String>()
    var lastWasCCBin = false
    val lastIndex = list.indexOfLast { it.startsWith("-ccbin") || it.startsWith("--compiler-bindir") }

    for (idx in list.indices) {
      val elem = list[idx]
      if (!elem.startsWith("-ccbin=") && !elem.startsWith("--compiler-bindir=")) {
        if (elem.startsWith("-ccbin") || elem.startsWith("--compiler-bindir")) {
          lastWasCCBin = true
          if (idx == lastIndex) {
            filtered.add(elem)
          }
          continue
        }

        // A value token is kept only when the ccbin flag just before it is the last one.
        if (lastWasCCBin && lastIndex != idx - 1) {
          // skip
        } else {
          filtered.add(elem)
        }
        lastWasCCBin = false
      } else {
        if (idx == lastIndex)
          filtered.add(elem)
      }
    }
    return filtered
  }

  private fun getHostCompiler(parser: NVCCOutputParser): String {
    val compiler = parser.compiler
    val path = parser.getFullCompilerPath(compiler) ?: return compiler

    // The full path is used only when it names an existing regular file; otherwise the name nvcc
    // reported is returned.
    return if (Files.exists(path) && Files.isRegularFile(path)) path.toString() else compiler
  }

  @Throws(ExecutionException::class)
  private fun runNVCC(switches: CidrCompilerSwitches): CompilerInfo {
    var emptyFile: Path? = null

    try {
      val host = myEnvironment.hostMachine
      // nvcc needs an input file for its dry run; the empty file is deleted in the finally block,
      // whether or not the run succeeds.
      emptyFile = myTempFilesPool.writeToTempFile(host, "", host.tempDirectory, "compiler-file", ".cu")
      val commandLineAndUserFriendly = createCompilerExecutionCommandLine(switches, emptyFile)
      val commandLine = commandLineAndUserFriendly.first
      val command = commandLineAndUserFriendly.second
      LOG.debug("Running: $command")

      val output = outCompilerRunner.run(commandLine, myEnvironment)
      checkCompilerOutput(output, command)
      LOG.debug("Got stderr:\n" + output.stderr + "\nstdout:\n" + output.stdout)

      val errorText = output.stderrLines
      // Dry-run steps are read from stderr when it has any lines, otherwise from stdout.
      val lines = if (errorText.isEmpty()) output.stdoutLines else errorText
      val parser = NVCCOutputParser(lines, myEnvironment)
      val compiler = getHostCompiler(parser)
      val compilerFlags = parser.flags
      val compKind = OCCompilerResolver.resolve(project, host.getPath(compiler), myEnvironment)

      // prevent endless recursion if we accidentally detect that nvcc is really a compiler
      if (compKind == NVCCCompilerKind) {
        // Without this check, querying the host compiler would run this class again and loop
        // forever.
        throw ExecutionException(CidrProjectModelBundle.message("nvcc.should.not.invoke.itself"))
      }

      // The detected host compiler is queried as C++ using only the flags nvcc would pass to it.
      val comp = compKind.getCompilerInstance(project, File(compiler), myWorkingDirectory, myEnvironment, myTempFilesPool)!!
      val ccInfo = comp.collectInfo(CLanguageKind.CPP, CidrSwitchBuilder().addAllRaw(compilerFlags).build())

      // Combine the switches from the compiler and nvcc
      val hostCompilerFlags = addExtraSwitches(ccInfo, switches, parser.cxxStandard)

      var cudaPath = resolveCUDAInstallDirectory(host, parser.cudaInstallDir)
      // For remote hosts other than WSL, CUDA headers are fetched locally and the path is replaced
      // with the local copy.
      if (host.isRemote && !host.isWsl && cudaPath.isNotEmpty()) {
        cudaPath = syncRemoteCUDAHeaders(host, cudaPath)
      }

      val features = ccInfo.features.toMutableMap()
      features[OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND] = compKind
      features[OCCompilerFeatures.HostCompilerFlags.HOST_COMPILER_FLAGS] = hostCompilerFlags
      features[OCCompilerFeatures.CUDA_TOOLKIT] = CUDAToolkitInfo(cudaPath, host.isWsl);

      // Keeps the nvcc switches, but defines, search paths, includes, warnings and the exit code
      // come from the host compiler.
      return CompilerInfo(switches,
                          ccInfo.defines,
                          features,
                          ccInfo.headersSearchPaths,
                          ccInfo.implicitIncludes,
                          ccInfo.precompiledIncludes,
                          ccInfo.embedSearchPaths,
                          ccInfo.warnings,
                          ccInfo.compilerExitCode)
    }
    catch (e: IOException) {
      throw ExecutionException(e)
    }
    finally {
      emptyFile?.let { tmpFile -> myTempFilesPool.delete(tmpFile) }
    }
  }

  private fun addExtraSwitches(ccInfo: CompilerInfo,
                               originalSwitches: CidrCompilerSwitches,
                               cxxStandard: String): CidrCompilerSwitches {
    val switches = ccInfo.switches
    // -x and -FI are removed from the host switches before the GPU architecture switch is
    // appended.
    val switchesList = filterOptions(switches, mutableSetOf("-x", "-FI")).getList(CidrCompilerSwitches.Format.RAW)
    val additionalArgs = mutableListOf(getComputeCapability(switchesList, originalSwitches))
    val hasCXXFlag = OCLanguageStandard.findLanguageStandard(switchesList) != null
    // nvcc's C++ standard is appended only when the host switches name no language standard.
    if (cxxStandard.isNotEmpty() && !hasCXXFlag) {
      additionalArgs.add(cxxStandard)
    }
    val allFlags = adjustMSVCFlags(switchesList) + additionalArgs
    return CidrCompilerSwitches(allFlags)
  }

  private fun resolveCUDAInstallDirectory(hostMachine: HostMachine, cudaInstallPath: String): String {
    // An empty install path gives an empty result. Only non-Linux hosts log the miss.
    return if (cudaInstallPath.isNotEmpty()) {
      toCanonicalPath(hostMachine, FileUtil.toSystemIndependentName(cudaInstallPath))
    }
    else if (hostMachine.os == OS.Linux) ""
    else {
      LOG.debug("Could not find cuda install path on ${hostMachine.os.name}")
      ""
    }
  }

  private fun syncRemoteCUDAHeaders(hostMachine: HostMachine, cudaInstall: String): String {
    val cudaInstallPathOnHost = hostMachine.getPath(cudaInstall)
    // Canonicalizes <cudaInstall>/include on the remote host and caches it locally.
    val resolvedCUDAIncludes = hostMachine.toCanonicalPath(listOf(FileUtil.toSystemIndependentName(cudaInstallPathOnHost.resolve("include").toString())), true)
    val headerInclude = hostMachine.resolveAndCache(resolvedCUDAIncludes.toList())
    return headerInclude.firstOrNull()
      ?.let { return java.nio.file.Path.of(it).parent.toAbsolutePath().toString() }
    ?: ""
  }

  private fun createCompilerExecutionCommandLine(switches: CidrCompilerSwitches, parameter: java.nio.file.Path): Pair<GeneralCommandLine, String> {
    val cl = GeneralCommandLine()
    myEnvironment.prepare(cl, CidrToolEnvironment.PrepareFor.BUILD)

    val switchesList = filterDuplicateCCBin(switches.getList(CidrCompilerSwitches.Format.RAW))
    val extraFlags = switchesList
      .map { flag ->
        // nvcc can't accept -isystem dir but must be -isystem=dir
        if (flag.startsWith("-isystem") && !flag.startsWith("-isystem="))
          "-isystem=${flag.substring("-isystem".length)}"
        else
          flag
      }.map { flag ->
        // replace single quotes with double quotes
        flag.replace("'", "\"")
      }

    cl.withExePath(executable.path)
    cl.withWorkingDirectory(myWorkingDirectory.toPath())

    // Order of arguments: user flags, then --dryrun, then the optional forwarding switch, then the
    // input file path converted for the tool environment.
    cl.addParameters(*extraFlags.toTypedArray())
    cl.addParameter("--dryrun")
    if (supportsForwardingUnknownArguments()) {
      cl.addParameter("-forward-unknown-to-host-compiler");
    }
    cl.addParameters(myEnvironment.toEnvPath(parameter.toAbsolutePath().toString()))
    // The second element is the printable command, used for logging and output checks.
    return Pair(cl, cl.commandLineString)
  }

  companion object {
    /**
     * Finds the current `-ccbin` option in the combined compiler flags.
     *
     * @param combinedCompilerFlags A list containing all compiler flags used for compilation.
     * @return The actual `-ccbin` option, null if none was found.
     */
    @JvmStatic
    fun getCCBinOption(combinedCompilerFlags: List<String>): String? {
      // Only the first ccbin or compiler-bindir flag is examined, because the loop stops there.
      var cudaCCBinOption: String? = null
      for (idx in combinedCompilerFlags.indices) {
        val currentFlag = combinedCompilerFlags[idx]
        if (currentFlag.startsWith("-ccbin") || currentFlag.startsWith("--compiler-bindir")) {
          cudaCCBinOption =
            if (currentFlag.contains("=")) {
              currentFlag
            } else if (idx + 1 < combinedCompilerFlags.size) {
              "-ccbin=" + combinedCompilerFlags[idx + 1]
            } else null
          break
        }
      }
      return cudaCCBinOption
    }

    /**
     * Creates the compiler flag for specifying the host compiler.
     * Uses the -ccbin compiler option.
     *
     * @param hostCompiler The compiler used to compile the 'host code' which is not run on the GPU for CUDA.
     * @return The option [String] consisting of -ccbin + the host compiler path.
     */
    @JvmStatic
    fun getHostCompilerFlag(hostCompiler: String) = "-ccbin=$hostCompiler"
  }
}
