/*
 * Holds one embed search path, compared by its string.
 */
package com.jetbrains.cidr.lang.workspace.embedRoots

data class EmbedSearchPath(val embedPath: String)
