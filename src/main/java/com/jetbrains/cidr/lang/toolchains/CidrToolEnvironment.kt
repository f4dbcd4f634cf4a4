package com.jetbrains.cidr.lang.toolchains

import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.system.HostMachine

// The local machine's tools
class CidrToolEnvironment {
  enum class PrepareFor { BUILD }

  val hostMachine = HostMachine()

  // Untranslated tool messages: compiler output is parsed
  fun prepare(commandLine: GeneralCommandLine, prepareFor: PrepareFor) {
    commandLine.withEnvironment(mapOf("LC_ALL" to "C"))
  }

  fun toEnvPath(path: String) = path
}
