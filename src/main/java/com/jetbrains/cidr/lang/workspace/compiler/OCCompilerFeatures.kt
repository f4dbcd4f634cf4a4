/*
 * Typed keys for compiler features, plus the string wrapper for a compiler settings key. A Type's
 * name is its identity in stored data: byName maps each name back to its key, so a new Type must
 * be added there before it can be read.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches

data class CompilerSettingsKey(val value: String)

object OCCompilerFeatures {
  class Type<T>(private val name: String) {
    override fun toString() = name
  }

  @JvmField val HAS_STD_MODULE_SEARCH_PATHS = Type<Boolean>("HAS_STD_MODULE_SEARCH_PATHS")
  @JvmField val CUDA_TOOLKIT = Type<CUDAToolkitInfo>("CUDA_TOOLKIT")

  object HostCompilerKind {
    @JvmField val HOST_COMPILER_KIND = Type<OCCompilerKind>("HOST_COMPILER_KIND")
  }

  object HostCompilerFlags {
    @JvmField val HOST_COMPILER_FLAGS = Type<CidrCompilerSwitches>("HOST_COMPILER_FLAGS")
  }

  internal val byName = listOf(HAS_STD_MODULE_SEARCH_PATHS, CUDA_TOOLKIT, HostCompilerKind.HOST_COMPILER_KIND,
                               HostCompilerFlags.HOST_COMPILER_FLAGS).associateBy { it.toString() }
}
