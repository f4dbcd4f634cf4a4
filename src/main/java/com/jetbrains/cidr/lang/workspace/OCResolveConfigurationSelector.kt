/*
 * Finds the configuration closest to a selected one among several.
 */
package com.jetbrains.cidr.lang.workspace

object OCResolveConfigurationSelector {
  fun findClosestConfiguration(selected: OCResolveConfiguration, configurations: List<OCResolveConfiguration>): OCResolveConfiguration? {
    val sorted = configurations.sorted()
    // Tries name and variant, then name alone, then variant alone when it isn't null, each time
    // taking the first in sorted order; for Debug/x86 among Debug/arm and Release/x86 the result
    // is Debug/arm.
    return sorted.find { it.name == selected.name && it.variant == selected.variant }
           ?: sorted.find { it.name == selected.name }
           ?: selected.variant?.let { variant -> sorted.find { it.variant == variant } }
  }
}
