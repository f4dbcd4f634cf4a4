/*
 * collect is called per language or source while settings are built, and finish hands the gathered
 * pointers out as lists in first-seen order.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import java.io.File

// Per compiler key, pointers to the precompiled includes of the settings that use it
class PrecompiledIncludeMapper(private val config: OCResolveConfigurationImpl, private val filePointers: OCWorkspaceFilePointers) {
  /**
   * Linked collections keep keys and pointers in insertion order, and the set drops a file added
   * twice under the same key.
   */
  private val pointers = LinkedHashMap<CompilerSettingsKey, LinkedHashSet<VirtualFilePointer>>()

  fun collect(settingsModel: OCResolveConfigurationImpl.CompilerSettingsModifiableModel, languageKind: OCLanguageKind,
              sourcePointer: VirtualFilePointer?, compilerKey: CompilerSettingsKey, precompiledIncludes: List<File>) {
    // An empty list creates no entry, so keys without precompiled includes never appear in the map
    // that finish returns.
    if (precompiledIncludes.isEmpty()) return
    LOG.debug("${config.displayName}: ${sourcePointer?.url ?: languageKind} precompiles $precompiledIncludes")
    pointers.getOrPut(compilerKey) { LinkedHashSet() }
      .addAll(precompiledIncludes.map { filePointers.createFor(it, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES) })
  }

  fun finish(): Map<CompilerSettingsKey, List<VirtualFilePointer>> = pointers.mapValues { it.value.toList() }
}
