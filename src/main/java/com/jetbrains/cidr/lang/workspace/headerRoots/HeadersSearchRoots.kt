/*
 * Header search roots compared by list content. create returns the shared EMPTY for an empty list;
 * for any other list it wraps a copy made by toList.
 */
package com.jetbrains.cidr.lang.workspace.headerRoots

class HeadersSearchRoots private constructor(val allRoots: List<HeadersSearchRoot>) {
  override fun equals(other: Any?) = other is HeadersSearchRoots && allRoots == other.allRoots

  override fun hashCode() = allRoots.hashCode()

  companion object {
    @JvmField
    val EMPTY = HeadersSearchRoots(emptyList())

    @JvmStatic
    fun create(roots: List<HeadersSearchRoot>) = if (roots.isEmpty()) EMPTY else HeadersSearchRoots(roots.toList())
  }
}
