/*
 * Holds one set of compiler settings in nullable fields, where null means "not set", together with
 * three calculated values (header search roots, compiler key, indexing cluster) that are assigned
 * from outside. copyMergedWith layers one set over another field by field. unmodifiableCopy
 * interns the values through OCWorkspaceInterner and re-creates include file pointers. mutableCopy
 * and normalize produce editable copies. The merged and mutable copies drop the calculated values,
 * so they must be recomputed before diffWith, which compares only calculatedCompilerKey.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.util.Comparing
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.embedRoots.EmbedSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath
import java.util.HashMap
import java.util.TreeMap

/**
 * The three calculated fields are never derived here; they are only kept, copied or reset by the
 * methods below.
 */
class CompilerSettingsData(
    var compiler: CompilerData?,
    var switches: CidrCompilerSwitches?,
    var defines: List<String>?,
    var features: Map<OCCompilerFeatures.Type<*>, *>?,
    var headerSearchPaths: List<HeadersSearchPath>?,
    var embedSearchPaths: List<EmbedSearchPath>?,
    var moduleSearchPaths: List<ModuleSearchPath>?,
    var implicitIncludes: List<VirtualFilePointer>?,
    var mappedIncludes: Map<String, VirtualFilePointer>?,
    var calculatedHeadersSearchRoots: HeadersSearchRoots?,
    var calculatedCompilerKey: CompilerSettingsKey?,
    var calculatedIndexingCluster: CompilerSettingsKey?
) {
    /**
     * Starts with every field null, so hasCustomSettings returns false.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null, null, null, null)

    fun clear() {
        compiler = null
        switches = null
        defines = null
        features = null
        headerSearchPaths = null
        embedSearchPaths = null
        moduleSearchPaths = null
        implicitIncludes = null
        mappedIncludes = null
        clearCalculated()
    }

    /**
     * Resets only the derived values and keeps the inputs; call it after changing inputs so a
     * stale key is not compared in diffWith.
     */
    fun clearCalculated() {
        calculatedHeadersSearchRoots = null
        calculatedCompilerKey = null
        calculatedIndexingCluster = null
    }

    /**
     * Only the compiler, switches, defines, features, header search paths and both include fields
     * count here, so an instance holding nothing but embed or module search paths returns false.
     */
    fun hasCustomSettings(): Boolean {
        return compiler != null || switches != null || defines != null || features != null || headerSearchPaths != null || implicitIncludes != null || mappedIncludes != null
    }

    /**
     * Each field of this wins when it is non-null, and the whole value is taken rather than
     * combined: with defines ["A"] here and ["B"] in other the result has ["A"], and with defines
     * null here it has ["B"]. Values are shared by reference, and calculated values are left null
     * because they would describe neither input.
     */
    fun copyMergedWith(other: CompilerSettingsData?): CompilerSettingsData {
        return CompilerSettingsData(
            compiler ?: other?.compiler,
            switches ?: other?.switches,
            defines ?: other?.defines,
            features ?: other?.features,
            headerSearchPaths ?: other?.headerSearchPaths,
            embedSearchPaths ?: other?.embedSearchPaths,
            moduleSearchPaths ?: other?.moduleSearchPaths,
            implicitIncludes ?: other?.implicitIncludes,
            mappedIncludes ?: other?.mappedIncludes,
            null, null, null
        )
    }

    /**
     * Calculated values are kept (interned), unlike in the merged and mutable copies, and lists
     * and maps are wrapped as unmodifiable.
     */
    fun unmodifiableCopy(interner: OCWorkspaceInterner, filePointers: OCWorkspaceFilePointers): CompilerSettingsData {
        // Each value is looked up as is first; the transformed copy is built and interned only when it is not known yet
        return CompilerSettingsData(
            compiler?.let {
                // The compiler is rebuilt with its executable and working directory interned, so
                // equal paths share one instance.
                interner.intern(it) { data ->
                    CompilerData(data.kind, interner.internNullable(data.executable), interner.internNullable(data.workingDir))
                }
            },
            switches?.let {
                // The raw switch list is interned as a whole, and each of its strings is interned
                // too; `str!!` throws if a raw entry is null.
                interner.intern(it) { sw ->
                    CidrCompilerSwitches(interner.intern(sw.getList(CidrCompilerSwitches.Format.RAW)) { list ->
                        list.map { str -> interner.intern(str!!) }
                    })
                }
            },
            defines?.let {
                interner.intern(it) { list ->
                    ContainerUtil.unmodifiableOrEmptyList(
                        list.map { str -> interner.intern(str) }
                    )
                }
            },
            features?.let {
                // Feature values are not interned individually; the map is only copied into a
                // HashMap before wrapping.
                interner.intern(it) { map ->
                    ContainerUtil.unmodifiableOrEmptyMap<OCCompilerFeatures.Type<*>, Any?>(HashMap(map))
                }
            },
            headerSearchPaths?.let {
                interner.intern(it) { list ->
                    ContainerUtil.unmodifiableOrEmptyList(
                        list.map { path -> interner.intern(path) }
                    )
                }
            },
            embedSearchPaths?.let {
                interner.intern(it) { list ->
                    ContainerUtil.unmodifiableOrEmptyList(
                        list.map { path -> interner.intern(path) }
                    )
                }
            },
            moduleSearchPaths?.let {
                interner.intern(it) { list ->
                    ContainerUtil.unmodifiableOrEmptyList(
                        list.map { path -> interner.intern(path) }
                    )
                }
            },
            implicitIncludes?.let {
                // Include pointers are re-created through copyFor with FOR_INCLUDES instead of
                // being interned individually.
                interner.intern(it) { list ->
                    ContainerUtil.unmodifiableOrEmptyList(
                        list.map { p -> filePointers.copyFor(p, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES) }
                    )
                }
            },
            mappedIncludes?.let {
                interner.intern(it) { map ->
                    ContainerUtil.unmodifiableOrEmptyMap(
                        map.mapValues { (_, ptr) ->
                            filePointers.copyFor(ptr, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES)
                        }
                    )
                }
            },
            calculatedHeadersSearchRoots?.let { interner.intern(it) },
            interner.internNullable(calculatedCompilerKey),
            interner.internNullable(calculatedIndexingCluster)
        )
    }

    /**
     * All fields other than the two include fields are shared with this instance, not copied, so
     * mutating a shared list would affect both; include pointers are re-created and calculated
     * values dropped.
     */
    fun mutableCopy(filePointers: OCWorkspaceFilePointers): CompilerSettingsData {
        return CompilerSettingsData(
            compiler, switches, defines, features, headerSearchPaths, embedSearchPaths, moduleSearchPaths,
            implicitIncludes?.map { p -> filePointers.copyFor(p, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES) },
            mappedIncludes?.mapValues { (_, ptr) -> filePointers.copyFor(ptr, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES) },
            null, null, null
        )
    }

    /**
     * Returns a bit mask, and only the DIFF_COMPILER_SETTINGS bit can be set; two instances whose
     * keys are both null give 0 even if their other fields differ.
     */
    infix fun diffWith(other: CompilerSettingsData): Int {
        var marks = 0
        if (calculatedCompilerKey != other.calculatedCompilerKey) marks = marks or DIFF_COMPILER_SETTINGS
        return marks
    }

    /**
     * The first three fields always print, as "null" when unset, while the later sections are
     * omitted when null; embed and module search paths are never printed, and the output ends
     * without a newline.
     */
    fun dump(out: Appendable) {
        out.append("  compiler: " + compiler + "\n")
        out.append("  switches: " + switches + "\n")
        out.append("  defines: " + defines + "\n")

        // Feature entries are sorted by the text of their keys so the dump has a stable order.
        features?.let { features ->
            TreeMap<Any, Any?>(Comparator { o1, o2 -> Comparing.compare(o1.toString(), o2.toString()) })
                .apply { putAll(features) }
                .let {
                    it.entries.joinTo(out.append("  features:\n"), separator = "\n    ", postfix = "\n", transform = ::dumpFeatureEntry)
                }
        }
        headerSearchPaths?.let {
            it.joinTo(out.append("  headerSearchPaths:\n"), separator = "\n    ", postfix = "\n")
        }
        implicitIncludes?.let {
            it.joinTo(out.append("  implicitIncludes:\n"), separator = "\n    ", postfix = "\n", transform = ::dumpIncludeUrl)
        }
        mappedIncludes?.let {
            // The string keys sort the mapped includes, and each prints as "key -> url".
            TreeMap(it).entries.joinTo(out.append("  mappedIncludes:\n"), separator = "\n    ", postfix = "\n", transform = ::dumpMappedEntry)
        }
        out.append("  compilerKey: ${calculatedCompilerKey}")
    }

    /**
     * Lists and the features map are copied into fresh ArrayList and HashMap instances, and
     * mappedIncludes becomes a new map holding the same pointers; compiler, switches and the
     * calculated values are shared unchanged.
     */
    fun normalize(): CompilerSettingsData {
        return CompilerSettingsData(
            compiler, switches,
            defines?.let { ArrayList(it) }, features?.let { HashMap<OCCompilerFeatures.Type<*>, Any?>(it) },
            headerSearchPaths?.let { ArrayList(it) }, embedSearchPaths?.let { ArrayList(it) }, moduleSearchPaths?.let { ArrayList(it) },
            implicitIncludes?.let { ArrayList(it) }, mappedIncludes?.mapValues { (_, ptr) -> ptr },
            calculatedHeadersSearchRoots, calculatedCompilerKey, calculatedIndexingCluster
        )
    }

    private fun dumpFeatureEntry(it: Map.Entry<*, *>) = it.key.toString() + "=" + it.value

    private fun dumpMappedEntry(it: Map.Entry<String, VirtualFilePointer>) = it.key + " -> " + it.value.url

    private fun dumpIncludeUrl(it: VirtualFilePointer) = it.url
}
