/*
 * Writes the workspace state and its configurations to a Kryo stream and reads them back field by
 * field in the same order. Optional values carry a boolean presence flag and collections a count
 * prefix, so the reader must mirror each write exactly, and a change to one side shifts every
 * later field. Compiler feature values carry a type byte. With forDigest set, map entries are
 * written sorted by key, so equal content gives equal bytes for hashing. ClusterCalculator feeds a
 * digest a fixed sequence of lines derived from compiler settings.
 */
package com.jetbrains.cidr.lang.workspace

import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches.Format.RAW
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.OCWorkspaceFilePointers.Purpose.FOR_INCLUDES
import com.jetbrains.cidr.lang.workspace.OCWorkspaceFilePointers.Purpose.FOR_SOURCES
import com.jetbrains.cidr.lang.workspace.compiler.CUDAToolkitInfo
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.embedRoots.EmbedSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRootFactory
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * forDigest affects only map ordering in writeMap, and lists keep their order either way.
 */
class OCWorkspaceSerializer(private val forDigest: Boolean = false) {
  /**
   * Layout: the client version, then per configuration its id, names, variant, separators, default
   * settings, per-language settings, per-source settings and enabled languages.
   */
  fun writeStateData(out: Output, data: WorkspaceData, configs: List<ConfigurationData>) = with(out) {
    writeInt(data.clientVersion)
    writeList(configs) { c ->
      writeString(c.id)
      writeString(c.configName)
      writeString(c.variant?.displayName)
      writeString(c.displayName)
      // Stored as the enum constant name and read back with valueOf, so renaming a constant makes
      // stored data unreadable.
      writeString(c.fileSeparators.name)
      // Default settings are written with a null language, so they share the layout of the
      // per-language records.
      writeCompilerSettingsDataDirectly(this, null, c.defaultCompilerSettings)
      writeList(c.languagesData.entries) { (lang, settings) -> writeCompilerSettingsDataDirectly(this, lang, settings) }
      writeList(c.sourcesData.entries) { (pointer, source) ->
        writeString(pointer.url)
        writeCompilerSettingsDataDirectly(this, source.languageKind, source.compilerSettings)
      }
      // Each enabled language must be a CLanguageKind and is stored by its constant name.
      writeNullable(c.calculatedEnabledLanguages) { writeList(it) { lang -> writeString((lang as CLanguageKind).name) } }
    }
  }

  /**
   * Returns an IntelliJ Pair of the workspace data and the configuration list, turning stored URLs
   * into pointers through filePointers.
   */
  fun readStateData(input: Input, project: Project, filePointers: OCWorkspaceFilePointers) = with(input) {
    val data = WorkspaceData(readInt())
    com.intellij.openapi.util.Pair.create(data, readList {
      ConfigurationData(
        readString(), readString(), readString()?.let(::OCVariant), readString(), CidrFileSeparators.valueOf(readString()),
        readSettings(project, filePointers).second,
        readList { readSettings(project, filePointers).let { it.first!! to it.second } }.toMap(LinkedHashMap()),
        readList {
          // The URL comes before the settings record, matching the write order in writeStateData.
          val pointer = filePointers.createFor(readString(), FOR_SOURCES)
          val (lang, settings) = readSettings(project, filePointers)
          // Throws NullPointerException if a source record was stored without a language.
          pointer to SourceData(lang!!, settings)
        }.toMap(LinkedHashMap()),
        readNullable { readList { CLanguageKind.valueOf(readString()) }.toSet<OCLanguageKind>() }
      )
    })
  }

  /**
   * Record layout: the language name or null, then nine nullable sections in fixed order, then the
   * compiler key and indexing cluster strings. readSettings reads them back in exactly this order.
   */
  fun writeCompilerSettingsDataDirectly(out: Output, languageKind: OCLanguageKind?, settings: CompilerSettingsData) = with(out) {
    writeString((languageKind as CLanguageKind?)?.name)
    writeNullable(settings.compiler) {
      // The kind is stored as its class name, and readKind loads that class and reads its static
      // INSTANCE field, so only Kotlin object kinds round-trip.
      writeString(it.kind?.javaClass?.name)
      writeString(it.executable?.path)
      writeString(it.workingDir?.path)
    }
    // Switches are stored in RAW form and rebuilt from that list on read.
    writeNullable(settings.switches) { writeStrings(it.getList(RAW)) }
    writeNullable(settings.defines) { writeStrings(it) }
    writeNullable(settings.features) { writeMap(it) { value -> writeValue(value) } }
    // Each header path is written as its string followed by its flag bits, for example SYSTEM or
    // FRAMEWORKS as 6.
    writeNullable(settings.headerSearchPaths) { writeList(it) { path -> writeString(path.path); writeInt(path.flags) } }
    writeNullable(settings.embedSearchPaths) { writeStrings(it.map { path -> path.embedPath }) }
    writeNullable(settings.moduleSearchPaths) { writeStrings(it.map { path -> path.modulePath }) }
    writeNullable(settings.implicitIncludes) { writeStrings(it.map { pointer -> pointer.url }) }
    // Keys are written as strings, and only the pointer values become URLs.
    writeNullable(settings.mappedIncludes) { writeMap(it) { pointer -> writeString(pointer.url) } }
    writeString(settings.calculatedCompilerKey?.value)
    writeString(settings.calculatedIndexingCluster?.value)
  }

  /**
   * Returns the language, null for a default record, paired with the settings. The tenth
   * constructor argument is passed as null, and the two keys are read last to match
   * writeCompilerSettingsDataDirectly.
   */
  private fun Input.readSettings(project: Project, filePointers: OCWorkspaceFilePointers) =
    readString()?.let { CLanguageKind.valueOf(it) } to CompilerSettingsData(
      readNullable { CompilerData(readString()?.let(::readKind), readString()?.let(::File), readString()?.let(::File)) },
      readNullable { CidrCompilerSwitches(readStrings()) },
      readNullable { readStrings() },
      readNullable { readList { OCCompilerFeatures.byName.getValue(readString()) to readValue() }.toMap() },
      readNullable { readList { HeadersSearchPath(readString(), readInt()) } },
      readNullable { readStrings().map(::EmbedSearchPath) },
      readNullable { readStrings().map(::ModuleSearchPath) },
      readNullable { readStrings().map { filePointers.createFor(it, FOR_INCLUDES) } },
      readNullable { readList { readString() to filePointers.createFor(readString(), FOR_INCLUDES) }.toMap() },
      null,
      readString()?.let(::CompilerSettingsKey),
      readString()?.let(::CompilerSettingsKey)
    ).apply {
      // header roots hold file pointers, so they are rebuilt from the paths rather than stored
      calculatedHeadersSearchRoots = headerSearchPaths?.let { paths ->
        HeadersSearchRoots.create(paths.map { HeadersSearchRootFactory.createSearchRoot(it, project) { url -> filePointers.createFor(url, FOR_INCLUDES) } })
      }
    }

  /**
   * Tags each feature value with a type byte from 0 to 4 so readValue knows how to rebuild it. Any
   * other value type fails with IOException.
   */
  private fun Output.writeValue(value: Any?) {
    when (value) {
      is Boolean -> { writeByte(0); writeBoolean(value) }
      is String -> { writeByte(1); writeString(value) }
      is CidrCompilerSwitches -> { writeByte(2); writeStrings(value.getList(RAW)) }
      is OCCompilerKind -> { writeByte(3); writeString(value.javaClass.name) }
      is CUDAToolkitInfo -> { writeByte(4); writeString(value.path); writeBoolean(value.isWsl) }
      else -> throw IOException("Cannot write compiler feature value $value")
    }
  }

  /**
   * Any tag outside 0 to 3 is read as a CUDA toolkit record, so these tags must stay in step with
   * writeValue.
   */
  private fun Input.readValue(): Any = when (readByte().toInt()) {
    0 -> readBoolean()
    1 -> readString()
    2 -> CidrCompilerSwitches(readStrings())
    3 -> readKind(readString())
    else -> CUDAToolkitInfo(readString(), readBoolean())
  }

  private fun readKind(className: String) = Class.forName(className).getField("INSTANCE").get(null) as OCCompilerKind

  private fun <V> Output.writeMap(map: Map<*, V>, writeValue: Output.(V) -> Unit) {
    // Sorting by the key string makes the digest independent of map iteration order, while normal
    // writes keep the map's own order.
    val entries = if (forDigest) map.entries.sortedBy { it.key.toString() } else map.entries
    writeList(entries) { writeString(it.key.toString()); writeValue(it.value) }
  }

  private fun Output.writeStrings(list: List<String>) = writeList(list) { writeString(it) }

  private fun Input.readStrings() = readList { readString() }

  /**
   * The count comes first, and readList uses it to know how many elements follow.
   */
  private inline fun <T> Output.writeList(list: Collection<T>, write: Output.(T) -> Unit) {
    writeInt(list.size)
    for (each in list) write(each)
  }

  private inline fun <T> Input.readList(block: Input.() -> T) = List(readInt()) { block() }

  /**
   * A false flag alone stands for null, so readNullable reads nothing more in that case.
   */
  private inline fun <T> Output.writeNullable(value: T?, write: Output.(T) -> Unit) {
    writeBoolean(value != null)
    if (value != null) write(value)
  }

  private inline fun <T> Input.readNullable(block: Input.() -> T) = if (readBoolean()) block() else null
}

class ClusterCalculator {
  /**
   * Feeds the digest one newline-terminated line each for the compiler kind, every define, the
   * sorted features and every header path. Defines and paths keep their order, so reordering them
   * changes the hash. For example, path /usr/include with flags 2 becomes the line H2/usr/include,
   * and a missing compiler kind becomes Knull.
   */
  fun calculateCluster(settings: CompilerSettingsData, digest: MessageDigest) {
    val parts = listOf("K" + settings.compiler?.kind?.javaClass?.name) +
                settings.defines.orEmpty().map { "D$it" } +
                settings.features.orEmpty().map { (type, value) -> "F$type=$value" }.sorted() +
                settings.headerSearchPaths.orEmpty().map { "H${it.flags}${it.path}" }
    // toByteArray encodes each line as UTF-8, the Kotlin default.
    for (part in parts) digest.update((part + "\n").toByteArray())
  }
}
