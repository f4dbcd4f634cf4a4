/*
 * Base for compiler wrappers: it builds command lines in the tool environment, runs them, turns
 * failed runs into ExecutionException and strips options that must not reach a query. Subclasses
 * implement collectInfo with these helpers. filterOptions gets its filter from
 * createOptionsFilter, and OCOptionsFilter and its NVCC subclass decide which switches survive.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.system.HostMachine
import java.io.File

val LOG = Logger.getInstance("#com.jetbrains.cidr.lang.workspace.compiler")

abstract class OCCompilerBase(
  val executable: File,
  protected val myWorkingDirectory: File,
  protected val myEnvironment: CidrToolEnvironment,
  protected val myTempFilesPool: TempFilesPool
) {
  fun interface CompilerRunner {
    @Throws(ExecutionException::class)
    fun run(commandLine: GeneralCommandLine, environment: CidrToolEnvironment): ProcessOutput
  }

  // Ignores the environment argument, because newCommandLine has already prepared the command with
  // it, and waits for the process output.
  protected val outCompilerRunner = CompilerRunner { commandLine, _ -> ExecUtil.execAndGetOutput(commandLine) }

  @Throws(ExecutionException::class)
  abstract fun collectInfo(languageKind: OCLanguageKind, originalSwitches: CidrCompilerSwitches): CompilerInfo

  // The environment prepares the command for BUILD before the executable, working directory and
  // parameters are set.
  protected fun newCommandLine(parameters: List<String>): GeneralCommandLine {
    val cl = GeneralCommandLine()
    myEnvironment.prepare(cl, CidrToolEnvironment.PrepareFor.BUILD)
    cl.withExePath(executable.path)
    cl.withWorkingDirectory(myWorkingDirectory.toPath())
    cl.addParameters(*parameters.toTypedArray())
    return cl
  }

  // Returns null instead of throwing when the run fails or exits non-zero, logging at debug level.
  // parse may also return null.
  protected fun doReadVersion(args: List<String>, parse: (ProcessOutput) -> String?): String? = try {
    val cl = newCommandLine(args)
    val output = outCompilerRunner.run(cl, myEnvironment)
    checkCompilerOutput(output, cl.commandLineString)
    parse(output)
  }
  catch (e: ExecutionException) {
    LOG.debug("No version of $executable: ${e.message}")
    null
  }

  @Throws(ExecutionException::class)
  protected fun checkCompilerOutput(output: ProcessOutput, command: String) {
    if (output.exitCode == 0) return
    // Uses the stderr lines containing "error:", or all stderr lines when there are none.
    val errors = output.stderrLines.filter { "error:" in it }.ifEmpty { output.stderrLines }
    throw ExecutionException("$command failed with exit code ${output.exitCode}: ${errors.joinToString("\n")}")
  }

  // Skipped options are removed together with their separate values.
  open fun filterOptions(switches: CidrCompilerSwitches, skipOptions: Set<String>): CidrCompilerSwitches =
    CidrCompilerSwitches(createOptionsFilter(skipOptions).filter(switches.getList(CidrCompilerSwitches.Format.RAW)))

  protected open fun createOptionsFilter(skipOptions: Set<String>) = OCOptionsFilter(skipOptions)

  // Canonicalizes a single path without requiring it to exist.
  protected fun toCanonicalPath(host: HostMachine, path: String): String = host.toCanonicalPath(listOf(path), false).first()
}

// Drops the options that name outputs or dependency files, and the skipped ones, with their separate values
open class OCOptionsFilter(private val skipOptions: Set<String>) {
  /**
   * These are dropped on their own, without a following value.
   */
  protected open val dropped = setOf("-c", "-S", "-E", "-M", "-MM", "-MD", "-MMD", "-MP", "-MG")
  protected open val droppedWithValue = setOf("-o", "-MF", "-MT", "-MQ")

  fun filter(switches: List<String>): List<String> {
    val withValue = droppedWithValue + skipOptions
    val result = ArrayList<String>()
    var i = 0
    while (i < switches.size) {
      val switch = switches[i++]
      when {
        // A bare option that takes a value also skips the next argument, so "-o out.o" drops both.
        switch in withValue -> i++
        switch in dropped || withValue.any { switch.startsWith(it) } -> {}
        else -> result.add(switch)
      }
    }
    return result
  }
}

/**
 * Extends the base sets with nvcc's long and short mode, dependency and output options.
 */
class NVCCOptionsFilter(skipOptions: Set<String>) : OCOptionsFilter(skipOptions) {
  /**
   * filter reads these open properties at call time, so it uses the extended sets.
   */
  override val dropped = super.dropped + listOf(
    "--compile", "--preprocess", "--generate-dependencies", "--generate-nonsystem-dependencies",
    "--generate-dependencies-with-compile", "--generate-nonsystem-dependencies-with-compile", "--generate-dependency-targets",
    "-dc", "--device-c", "-dw", "--device-w", "-dlink", "--device-link", "-link", "--link", "-lib", "--lib", "-run", "--run",
    "-cuda", "--cuda", "-cubin", "--cubin", "-fatbin", "--fatbin", "-ptx", "--ptx", "-dryrun", "--dryrun")
  override val droppedWithValue = super.droppedWithValue + listOf(
    "--output-file", "--dependency-output", "--dependency-target-name", "-odir", "--output-directory")
}
