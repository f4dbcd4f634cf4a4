/*
 * Keeps one shared instance per equal value: a miss stores the transformed value under itself and
 * returns it, all under the object's lock.
 */
package com.jetbrains.cidr.lang.workspace

class OCWorkspaceInterner {
  private val known = HashMap<Any, Any>()

  @Suppress("UNCHECKED_CAST")
  @Synchronized
  fun <T : Any> intern(value: T, transform: (T) -> T = { it }): T =
    known[value] as T? ?: transform(value).also { known[it] = it }

  fun <T : Any> internNullable(value: T?, transform: (T) -> T = { it }): T? = value?.let { intern(it, transform) }
}
