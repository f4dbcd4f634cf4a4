/*
 * Plain data for one workspace configuration: its identity, file separators and compiler settings
 * on three levels, default, per language and per source, with copying and change detection. A copy
 * rebuilds both maps as LinkedHashMaps in the same entry order, re-creates each source pointer
 * through OCWorkspaceFilePointers for source use and passes every settings object through the
 * given copy function. diffWith joins the differences of all parts into one Int with bitwise or.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.OCWorkspaceFilePointers.Purpose.FOR_SOURCES
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File

data class OCVariant(val displayName: String)

/**
 * Data class, so two entries are equal when kind, executable and working dir are equal.
 */
data class CompilerData(val kind: OCCompilerKind?, val executable: File?, val workingDir: File?)

class SourceData(var languageKind: OCLanguageKind, val compilerSettings: CompilerSettingsData)

/**
 * Both copies carry only clientVersion, and clear sets it back to 0.
 */
class WorkspaceData(var clientVersion: Int = 0) {
  fun clear() {
    clientVersion = 0
  }

  fun mutableCopy() = WorkspaceData(clientVersion)
  fun unmodifiableCopy() = WorkspaceData(clientVersion)
}

/**
 * "sys\\io.h" becomes "sys/io.h".
 */
fun normalizeIncludeName(name: String) = name.replace('\\', '/')

class ConfigurationData(
  val id: String,
  val configName: String,
  val variant: OCVariant?,
  val displayName: String,
  var fileSeparators: CidrFileSeparators,
  val defaultCompilerSettings: CompilerSettingsData,
  val languagesData: Map<OCLanguageKind, CompilerSettingsData>,
  val sourcesData: Map<VirtualFilePointer, SourceData>,
  var calculatedEnabledLanguages: Set<OCLanguageKind>?
) {
  fun mutableCopy(filePointers: OCWorkspaceFilePointers) = copy(filePointers) { it.mutableCopy(filePointers) }

  // The interner is handed on to each settings copy.
  fun unmodifiableCopy(interner: OCWorkspaceInterner, filePointers: OCWorkspaceFilePointers) =
    copy(filePointers) { it.unmodifiableCopy(interner, filePointers) }

  // Scalars and calculatedEnabledLanguages are passed along as they are; only the settings and
  // source pointers are replaced.
  private inline fun copy(filePointers: OCWorkspaceFilePointers, settings: (CompilerSettingsData) -> CompilerSettingsData) =
    ConfigurationData(
      id, configName, variant, displayName, fileSeparators, settings(defaultCompilerSettings),
      languagesData.mapValuesTo(LinkedHashMap()) { settings(it.value) },
      sourcesData.entries.associateTo(LinkedHashMap()) { (pointer, source) ->
        filePointers.copyFor(pointer, FOR_SOURCES) to SourceData(source.languageKind, settings(source.compilerSettings))
      },
      calculatedEnabledLanguages
    )

  // Lazy, in a fixed order: default settings with null language and pointer, then each language,
  // then each source; one default, two languages and three sources give six triples.
  fun processAllCompilerSettings() = sequence<Triple<OCLanguageKind?, VirtualFilePointer?, CompilerSettingsData>> {
    yield(Triple(null, null, defaultCompilerSettings))
    for ((lang, settings) in languagesData) yield(Triple(lang, null, settings))
    for ((pointer, source) in sourcesData) yield(Triple(source.languageKind, pointer, source.compilerSettings))
  }

  infix fun diffWith(other: ConfigurationData): Int {
    // id and displayName are not compared; configName, variant and separators are.
    var diff = if (configName != other.configName || variant != other.variant || fileSeparators != other.fileSeparators) DIFF_CONFIGS else 0
    diff = diff or (defaultCompilerSettings diffWith other.defaultCompilerSettings)
    diff = diff or mapDiff(languagesData, other.languagesData, DIFF_COMPILER_SETTINGS) { a, b -> a diffWith b }
    // A source whose language changed adds DIFF_SOURCES on top of any settings difference, and
    // callers test single bits of the union.
    return diff or mapDiff(sourcesData, other.sourcesData, DIFF_SOURCES) { a, b ->
      (if (a.languageKind != b.languageKind) DIFF_SOURCES else 0) or (a.compilerSettings diffWith b.compilerSettings)
    }
  }
}
