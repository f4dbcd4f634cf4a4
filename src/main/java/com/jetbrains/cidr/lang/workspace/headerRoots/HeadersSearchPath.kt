/*
 * A header path with combinable bit flags: SYSTEM or FRAMEWORKS gives 6.
 */
package com.jetbrains.cidr.lang.workspace.headerRoots

data class HeadersSearchPath(val path: String, val flags: Int) {
  companion object {
    const val USER = 1
    const val SYSTEM = 2
    const val FRAMEWORKS = 4
  }
}
