/*
 * Holds one module search path, compared by its string.
 */
package com.jetbrains.cidr.lang.workspace.moduleRoots

data class ModuleSearchPath(val modulePath: String)
