/*
 * Holds compiler switches as a string list compared by value, plus a builder that gathers raw
 * switches.
 */
package com.jetbrains.cidr.lang.toolchains

class CidrCompilerSwitches(private val list: List<String>) {
  enum class Format { RAW }

  /**
   * Only RAW exists, and the list comes back as given.
   */
  fun getList(format: Format) = list

  override fun equals(other: Any?) = other is CidrCompilerSwitches && list == other.list
  override fun hashCode() = list.hashCode()
  override fun toString() = list.toString()

  companion object {
    @JvmField val EMPTY = CidrCompilerSwitches(emptyList())
  }
}

class CidrSwitchBuilder {
  private val list = ArrayList<String>()
  fun addAllRaw(switches: Collection<String>) = apply { list += switches }
  /**
   * toList copies, so later addAllRaw calls don't change switches already built.
   */
  fun build() = CidrCompilerSwitches(list.toList())
}

enum class CidrFileSeparators { UNIX }
