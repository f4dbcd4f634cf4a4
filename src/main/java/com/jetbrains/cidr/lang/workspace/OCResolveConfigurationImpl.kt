/*
 * Holds one resolve configuration's data and answers queries about its sources and compiler
 * settings. Edits go through ModifiableModelImpl, which works on mutableData taken from
 * owner.data.mutableCopy; CompilerSettingsModifiableModel writes straight into one
 * CompilerSettingsData inside it, and preCommit swaps mutableData for an unmodifiable copy. Reads
 * resolve each setting field by field: source settings first, then language settings, then
 * defaults. Queries by VirtualFile or URL find the source pointer through two caches, so
 * updateFilesCache has to run after data changes before those queries see new sources.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.OCWorkspaceFilePointers.Purpose.FOR_INCLUDES
import com.jetbrains.cidr.lang.workspace.OCWorkspaceFilePointers.Purpose.FOR_SOURCES
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.embedRoots.EmbedSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath
import it.unimi.dsi.fastutil.ints.Int2ObjectMap
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import java.io.File
import java.util.stream.Stream
import kotlin.streams.asStream
import org.jetbrains.annotations.Nls

/**
 * Every getter reads the current `data` at call time, so replacing `data` also changes what
 * earlier returned settings objects report.
 */
class OCResolveConfigurationImpl(private val project: Project, internal var data: ConfigurationData) : UserDataHolderBase(), OCResolveConfiguration {

    class ModifiableModelImpl @Throws(ProcessCanceledException::class) internal constructor(
            internal val owner: OCResolveConfigurationImpl,
            internal val filePointers: OCWorkspaceFilePointers,
            internal val interner: OCWorkspaceInterner
    ) : OCResolveConfiguration.ModifiableModel {

        /**
         * Taken once at construction under a read action; every edit made through this model lands
         * in this object, not in owner.data.
         */
        internal var mutableData: ConfigurationData = runInNonCancellableReadAction(owner.project) { owner.data.mutableCopy(filePointers) }

        /**
         * Pairs the settings as stored for one entry with the same settings after merging in the
         * fallbacks a reader would get.
         */
        data class UniqueCompilerSettings(val languageKind: OCLanguageKind?,
                                          val sourcePointer: VirtualFilePointer?,
                                          val originalSettings: CompilerSettingsData,
                                          val mergedSettings: CompilerSettingsData)

        /**
         * Recomputed on every access. Each entry starts from a merged copy of its own settings; a
         * source entry with kind C++ then gets languagesData[C++] and then the defaults merged in,
         * the same order getFileOrLanguageData searches. The entry with neither file nor language,
         * the defaults themselves, is left as its own copy.
         */
        internal val compilerSettingsToCollect: Sequence<UniqueCompilerSettings>
            get() = mutableData.processAllCompilerSettings().map { (langKind, file, settings) ->
                var mergedSettings = settings.copyMergedWith(null)

                if (file != null || langKind != null) {
                    if (langKind != null) mergedSettings = mergedSettings.copyMergedWith(
                            mutableData.languagesData[langKind])
                    mergedSettings = mergedSettings.copyMergedWith(mutableData.defaultCompilerSettings)
                }

                /**
                 * The merged settings are normalized; the original settings are kept as stored.
                 */
                UniqueCompilerSettings(langKind, file, settings, mergedSettings.normalize())
            }

        override fun getUniqueId(): String = owner.uniqueId

        override fun setFileSeparators(separators: CidrFileSeparators) {
            mutableData.fileSeparators = separators
        }

        override fun getDefaultCompilerSettings(): OCCompilerSettings.ModifiableModel {
            return CompilerSettingsModifiableModel(
                    owner, mutableData.defaultCompilerSettings, filePointers, interner
            )
        }

        override fun getLanguageCompilerSettings(languageKind: OCLanguageKind): OCCompilerSettings.ModifiableModel {
            // getOrPut inserts an empty CompilerSettingsData for a kind not seen yet, so the
            // returned model edits the entry stored in the map.
            val languagesData = mutableData.languagesData as MutableMap<OCLanguageKind, CompilerSettingsData>
            return CompilerSettingsModifiableModel(
                    owner,
                    languagesData.getOrPut(languageKind) { CompilerSettingsData() },
                    filePointers, interner
            )
        }

        @Throws(ProcessCanceledException::class)
        override fun addSource(file: VirtualFile, languageKind: OCLanguageKind): OCCompilerSettings.ModifiableModel {
            return doAddSource(file, languageKind)
        }

        @Throws(ProcessCanceledException::class)
        override fun addSource(url: String, languageKind: OCLanguageKind): OCCompilerSettings.ModifiableModel {
            return doAddSource(url, languageKind)
        }

        /**
         * urlOrVirtualFile is either a String URL or a VirtualFile. Re-adding a known source only
         * changes its language kind and keeps its compiler settings. A new source gets empty
         * settings and a FOR_SOURCES pointer.
         */
        private fun doAddSource(urlOrVirtualFile: Any, languageKind: OCLanguageKind): OCCompilerSettings.ModifiableModel {
            var data = getSourceFileData(urlOrVirtualFile)
            if (data == null) {
                data = SourceData(languageKind, CompilerSettingsData())
                val filePointer = runInNonCancellableReadAction(owner.project) {
                    if (urlOrVirtualFile is String) {
                        filePointers.createFor(urlOrVirtualFile, FOR_SOURCES)
                    } else {
                        filePointers.createFor(urlOrVirtualFile as VirtualFile, FOR_SOURCES)
                    }
                }

                val file = filePointer.file
                // A null file means the URL does not resolve yet; such a pointer is still stored.
                // Only resolved files without an id are refused, and the caller still gets a model
                // for the unstored SourceData.
                if (file != null && file !is VirtualFileWithId) {
                    LOG.error("OCWorkspace doesn't support non-physical files. This file will be ignored: " + file.path)
                } else {
                    (mutableData.sourcesData as MutableMap<VirtualFilePointer, SourceData>)[filePointer] = data
                }
            } else {
                data.languageKind = languageKind
            }
            // The model writes into the SourceData's own settings object, so later setter calls
            // reach the stored source.
            return CompilerSettingsModifiableModel(owner, data.compilerSettings, filePointers, interner)
        }

        override fun removeSource(file: VirtualFile) {
            doRemoveSource(file)
        }

        override fun removeSource(url: String) {
            doRemoveSource(url)
        }

        /**
         * The lookup key is a temporary pointer built for the same file or URL with the same
         * FOR_SOURCES purpose used when adding.
         */
        private fun doRemoveSource(urlOrVirtualFile: Any) {
            filePointers.withTemporaryPointer(urlOrVirtualFile, FOR_SOURCES) { filePointer ->
                (mutableData.sourcesData as MutableMap<VirtualFilePointer, SourceData>).remove(filePointer)
            }
        }

        override fun getSourceCompilerSettings(file: VirtualFile): OCCompilerSettings.ModifiableModel? {
            return doGetSourceCompilerSettings(file)
        }

        override fun getSourceCompilerSettings(url: String): OCCompilerSettings.ModifiableModel? {
            return doGetSourceCompilerSettings(url)
        }

        private fun doGetSourceCompilerSettings(urlOrVirtualFile: Any): OCCompilerSettings.ModifiableModel? {
            // Returns null for a file or URL that was never added, rather than creating an entry.
            val sourceFileData = getSourceFileData(urlOrVirtualFile) ?: return null
            return CompilerSettingsModifiableModel(owner, sourceFileData.compilerSettings, filePointers, interner)
        }

        private fun getSourceFileData(urlOrVirtualFile: Any): SourceData? {
            return filePointers.withTemporaryPointer(urlOrVirtualFile, FOR_SOURCES) { mutableData.sourcesData[it] }
        }

        /**
         * The interner and filePointers used here are the parameters, not the fields of the same
         * name.
         */
        @Throws(ProcessCanceledException::class)
        internal fun preCommit(interner: OCWorkspaceInterner, filePointers: OCWorkspaceFilePointers) {
            mutableData = runInNonCancellableReadAction(owner.project) {
                mutableData.unmodifiableCopy(
                        interner, filePointers
                )
            }
        }
    }

    /**
     * Each setter replaces one whole field of the given CompilerSettingsData; values are passed
     * through the interner so equal lists and strings can share instances. Passing null stores
     * null, which lets reads fall back to language or default settings.
     */
    class CompilerSettingsModifiableModel(
            private val owner: OCResolveConfigurationImpl,
            private val mutableData: CompilerSettingsData,
            private val filePointers: OCWorkspaceFilePointers,
            private val interner: OCWorkspaceInterner
    ) : OCCompilerSettings.ModifiableModel {


        override fun setCompiler(kind: OCCompilerKind?, executable: File?, workingDir: File?) {
            mutableData.compiler = CompilerData(kind, executable, workingDir)
        }

        override fun setCompilerSwitches(switches: CidrCompilerSwitches?) {
            // the raw switch list and every single switch are interned as well
            mutableData.switches = interner.internNullable(switches) { notNullSwitches ->
                CidrCompilerSwitches(interner.intern(notNullSwitches.getList(CidrCompilerSwitches.Format.RAW)) { list ->
                    list.map { interner.intern(it) }
                })
            }
        }

        override fun setHeadersSearchPaths(paths: List<HeadersSearchPath>?) {
            // Both each HeadersSearchPath and its path string are interned; the flags are copied
            // as they are.
            mutableData.headerSearchPaths = interner.internNullable(paths) { notNullPaths ->
                notNullPaths.map { path ->
                    interner.intern(path) { HeadersSearchPath(interner.intern(path.path), path.flags) }
                }
            }
        }

        override fun setEmbedSearchPaths(paths: List<EmbedSearchPath>?) {
            mutableData.embedSearchPaths = interner.internNullable(paths) { notNullPaths ->
                notNullPaths.map { path ->
                    interner.intern(path) { EmbedSearchPath(interner.intern(path.embedPath)) }
                }
            }
        }

        override fun setModuleSearchPaths(paths: List<ModuleSearchPath>?) {
            mutableData.moduleSearchPaths = interner.internNullable(paths) { notNullPaths ->
                notNullPaths.map { path ->
                    interner.intern(path) { ModuleSearchPath(interner.intern(path.modulePath)) }
                }
            }
        }

        override fun setImplicitIncludes(includes: List<VirtualFile>?) {
            // Pointers are created with FOR_INCLUDES under a read action; unresolved files stay in
            // the list and are filtered only when read.
            mutableData.implicitIncludes = runInNonCancellableReadAction(owner.project) {
                includes?.map { filePointers.createFor(it, FOR_INCLUDES) }
            }
        }

        override fun setImplicitIncludeUrls(includes: List<String>?) {
            mutableData.implicitIncludes = runInNonCancellableReadAction(owner.project) {
                includes?.map { filePointers.createFor(it, FOR_INCLUDES) }
            }
        }

        fun setImplicitIncludePointers(includes: List<VirtualFilePointer>?) {
            // toList stores a snapshot, so later changes to the caller's list do not reach the
            // settings.
            mutableData.implicitIncludes = includes?.toList()
        }

        override fun setMappedIncludes(mappedIncludes: Map<String, VirtualFile>?) {
            doSetMappedIncludes(mappedIncludes) { file -> runInNonCancellableReadAction(owner.project) { filePointers.createFor(file, FOR_INCLUDES) } }
        }

        override fun setMappedIncludeUrls(mappedIncludes: Map<String, String>?) {
            doSetMappedIncludes(mappedIncludes) { url -> runInNonCancellableReadAction(owner.project) { filePointers.createFor(url, FOR_INCLUDES) } }
        }

        fun setMappedIncludePointers(mappedIncludes: Map<String, VirtualFilePointer>?) {
            doSetMappedIncludes(mappedIncludes) { filePointer -> filePointer }
        }

        /**
         * Keys are stored normalized with normalizeIncludeName, the same function
         * doGetMappedInclude applies to lookups, so both sides match. If two keys normalize to the
         * same name, the one iterated last wins. Null clears the map.
         */
        private inline fun <T> doSetMappedIncludes(mappedIncludes: Map<String, T>?,
                                                   transform: (T) -> VirtualFilePointer) {
            if (mappedIncludes == null) {
                mutableData.mappedIncludes = null
                return
            }

            val result = HashMap<String, VirtualFilePointer>(mappedIncludes.size)
            for ((k, v) in mappedIncludes) {
                result[normalizeIncludeName(k)] = transform(v)
            }

            mutableData.mappedIncludes = result
        }

        override fun setPreprocessorDefines(defines: List<String>?) {
            // Both the list and each define string are interned.
            mutableData.defines = interner.internNullable(defines) { notNullDefines ->
                notNullDefines.map { interner.intern(it) }
            }
        }

        override fun setCompilerFeatures(features: Map<OCCompilerFeatures.Type<*>, *>?) {
            mutableData.features = interner.internNullable(features)
        }

        /**
         * New features win over old ones: old {A:1, B:2} plus new {B:3} gives {B:3, A:1}, since
         * only old entries whose keys are absent from the new map are copied in.
         */
        override fun addCompilerFeatures(features: Map<OCCompilerFeatures.Type<*>, *>) {
            @Suppress("MapGetWithNotNullAssertionOperator")
            val newFeatures = interner.intern(features).toMutableMap()
            val oldFeatures: Map<OCCompilerFeatures.Type<*>, *>? = mutableData.features
            if (oldFeatures != null) {
                newFeatures.putAll(oldFeatures - newFeatures.keys)
            }
            mutableData.features = newFeatures
        }

        override fun clear() {
            mutableData.clear()
        }
    }

    /**
     * Maps VirtualFileWithId ids to source pointers. A new map is built and published whole, never
     * changed after assignment; it starts empty, so id-based queries find nothing until
     * updateFilesCache runs.
     */
    @Volatile
    private var sourceIdToPointerCache: Int2ObjectMap<VirtualFilePointer> = Int2ObjectOpenHashMap(0)

    /**
     * Maps source URLs to pointers; rebuilt and replaced whole like the id cache.
     */
    @Volatile
    private var sourceUrlToPointerCache: Map<String, VirtualFilePointer> = emptyMap()

    override fun getProject(): Project = project

    override fun getUniqueId() = data.id

    override fun getName() = data.configName

    override fun getVariant() = data.variant

    override fun getDisplayName() = data.displayName

    /**
     * Pointers whose file does not resolve are left out.
     */
    override fun getSources(): Collection<VirtualFile> = data.sourcesData.keys.mapNotNull { it.file }

    override fun hasSourceFile(sourceFile: VirtualFile): Boolean {
        val pointer = (sourceFile as? VirtualFileWithId)?.let { sourceIdToPointerCache[it.id] }
        // Checking data.sourcesData as well keeps a cache entry from counting once its pointer is
        // no longer a source.
        return pointer != null && data.sourcesData.containsKey(pointer)
    }

    /**
     * Reflects the URL cache as of its last rebuild, including URLs that do not resolve.
     */
    override fun getSourceUrls() = sourceUrlToPointerCache.keys

    /**
     * Null for either argument forces that cache to be rebuilt. Otherwise the id cache is rebuilt
     * only if some given pointer is a current source, and the URL cache only if the first element
     * of some given pair is a cached URL. An empty pointer array with null URLs rebuilds only the
     * URL cache and returns true. Returns whether anything was rebuilt.
     */
    fun updateFilesCache(updatedPointersOrNullToRebuild: Array<VirtualFilePointer>?,
                         updatedUrlsOrNullToRebuild: List<Pair<String, String>>?): Boolean {
        val sourcesData = data.sourcesData
        var updated = false

        if (updatedPointersOrNullToRebuild == null || updatedPointersOrNullToRebuild.any {
                    sourcesData.containsKey(it)
                }) {
            updated = true
            val map = Int2ObjectOpenHashMap<VirtualFilePointer>(sourcesData.size)
            for (each in sourcesData.keys) {
                // The cast relies on doAddSource storing no resolved file that lacks an id;
                // unresolved pointers get no id entry.
                each.file?.let { map.put((it as VirtualFileWithId).id, each) }
            }
            // Shrinks the map's capacity to its size, since it is not changed after publishing.
            map.trim()
            sourceIdToPointerCache = map
        }

        // Nothing in the URL cache is affected, so only the id cache result is returned.
        if (updatedUrlsOrNullToRebuild != null && !updatedUrlsOrNullToRebuild.any {
                    sourceUrlToPointerCache.containsKey(it.first)
                }) {
            return updated
        }

        updated = true
        // Built from every pointer, resolved or not, since each pointer has a URL either way.
        val map = CollectionFactory.createFilePathMap<VirtualFilePointer>(sourcesData.size)
        for (each in sourcesData.keys) {
            map.put(each.url, each)
        }

        sourceUrlToPointerCache = map
        return updated
    }

    override fun getFileSeparators() = data.fileSeparators

    override fun getDeclaredLanguageKind(sourceFile: VirtualFile): OCLanguageKind? {
        // Returns null for files without an id, for files missing from the cache, and for sources
        // no longer present in data.
        val pointer = (sourceFile as? VirtualFileWithId)?.let { sourceIdToPointerCache[it.id] }
                ?: return null

        return data.sourcesData[pointer]?.languageKind
    }

    override fun getDeclaredLanguageKind(sourceFileUrl: String): OCLanguageKind? {
        val pointer = sourceUrlToPointerCache[sourceFileUrl] ?: return null
        return data.sourcesData[pointer]?.languageKind
    }

    override fun getEnabledLanguageKinds(): Set<OCLanguageKind> {
        // Stays null until calculated; the message names commit() as the place that fills it.
        return data.calculatedEnabledLanguages
                ?: throw IllegalStateException("language key must be calculated in commit()")
    }

    /**
     * Entries without a language kind, the defaults, are skipped; every other entry becomes a
     * settings view for its language and optional source pointer.
     */
    override fun getAllCompilerSettings(): Stream<OCCompilerSettings> = data.processAllCompilerSettings()
            .map { (langKind, file) -> langKind?.let { getCompilerSettings(it, file) } }
            .filterNotNull()
            .asStream()

    override fun getCompilerSettings(languageKind: OCLanguageKind, sourceFile: VirtualFile?): OCCompilerSettings =
            getCompilerSettings(languageKind, (sourceFile as? VirtualFileWithId)?.let { sourceIdToPointerCache[it.id] })

    override fun getCompilerSettings(languageKind: OCLanguageKind, sourceFileUrl: String?): OCCompilerSettings =
            getCompilerSettings(languageKind, sourceFileUrl?.let { sourceUrlToPointerCache[it] })


    /**
     * The returned object keeps no values of its own: each getter resolves through
     * getFileOrLanguageData on the current data, and list, map and roots getters return empty
     * values where nothing is found at any level.
     */
    private fun getCompilerSettings(languageKind: OCLanguageKind, filePointer: VirtualFilePointer?): OCCompilerSettings =
            object : OCCompilerSettings {
                override fun getCompilerKind() = getFileOrLanguageData(languageKind, filePointer) {
                    it.compiler
                }?.kind

                override fun getCompilerExecutable() = getFileOrLanguageData(languageKind, filePointer) {
                    it.compiler
                }?.executable

                override fun getCompilerWorkingDir() = getFileOrLanguageData(languageKind, filePointer) {
                    it.compiler
                }?.workingDir

                override fun getCompilerSwitches() = getFileOrLanguageData(languageKind, filePointer) {
                    it.switches
                }

                override fun getHeadersSearchPaths() = getFileOrLanguageData(languageKind, filePointer) {
                    it.headerSearchPaths
                } ?: emptyList()

                override fun getEmbedSearchPaths() = getFileOrLanguageData(languageKind, filePointer) {
                    it.embedSearchPaths
                } ?: emptyList()

                override fun getModuleSearchPaths() = getFileOrLanguageData(languageKind, filePointer) {
                    it.moduleSearchPaths
                } ?: emptyList()

                override fun getHeadersSearchRoots() = getFileOrLanguageData(languageKind, filePointer) {
                    it.calculatedHeadersSearchRoots
                } ?: HeadersSearchRoots.EMPTY

                // Pointers whose file does not resolve are dropped here, while
                // getImplicitIncludeUrls keeps them all.
                override fun getImplicitIncludes() = getFileOrLanguageData(languageKind, filePointer) {
                    it.implicitIncludes
                }?.mapNotNull { it.file }?.let { ContainerUtil.unmodifiableOrEmptyList(it) } ?: emptyList<VirtualFile>()

                override fun getImplicitIncludeUrls(): List<String> = getFileOrLanguageData(languageKind, filePointer) {
                    it.implicitIncludes
                }?.map { it.url }?.let { ContainerUtil.unmodifiableOrEmptyList(it) } ?: emptyList()

                override fun getMappedInclude(include: String): VirtualFile? {
                    return doGetMappedInclude(include)?.let { it.file }
                }

                override fun getMappedIncludeUrl(include: String): String? {
                    return doGetMappedInclude(include)?.let { it.url }
                }

                // The include name is normalized the same way as the keys stored by
                // doSetMappedIncludes.
                private fun doGetMappedInclude(include: String): VirtualFilePointer? {
                    return getFileOrLanguageData(languageKind, filePointer) {
                        it.mappedIncludes
                    }?.get(normalizeIncludeName(include))
                }

                override fun getPreprocessorDefines() = getFileOrLanguageData(languageKind, filePointer) {
                    it.defines
                } ?: emptyList()

                @Suppress("MapGetWithNotNullAssertionOperator")
                override fun getCompilerFeatures(): Map<OCCompilerFeatures.Type<*>, *> = getFileOrLanguageData(
                        languageKind, filePointer
                ) {
                    it.features
                } ?: emptyMap<OCCompilerFeatures.Type<*>, Any>()

                override fun getCachingKey(): CompilerSettingsKey? = getFileOrLanguageData(
                        languageKind, filePointer
                ) {
                    it.calculatedCompilerKey
                }

                override fun getIndexingCluster(): Any? = getFileOrLanguageData(languageKind, filePointer) {
                    it.calculatedIndexingCluster
                }
            }

    // Source-specific settings take precedence over language settings, which take precedence over the defaults.
    private fun <T> getFileOrLanguageData(languageKind: OCLanguageKind, sourceFilePointer: VirtualFilePointer?,
                                          getter: (CompilerSettingsData) -> T?): T? {
        // Fallback works per field: if a source sets defines but leaves switches null, its defines
        // are used while switches come from the language or default settings. A non-null empty
        // list counts as found and stops the search.
        var result: T? = null

        if (sourceFilePointer != null) {
            val sourceData = data.sourcesData[sourceFilePointer]
            // Source settings apply only when the source was declared with the requested language
            // kind; a C file asked about as C++ uses C++ and default settings.
            if (sourceData != null && sourceData.languageKind == languageKind) {
                result = getter(sourceData.compilerSettings)
            }
        }

        if (result == null) {
            val languageData = data.languagesData[languageKind]
            result = languageData?.let(getter)
        }

        if (result == null) {
            result = getter(data.defaultCompilerSettings)
        }

        return result
    }

    /**
     * Ordering is by display name only, so two configurations with the same name compare equal.
     */
    override fun compareTo(other: OCResolveConfiguration): Int = compareConfigurations(this, other)

    override fun toString() = "OCResolveConfiguration: " + displayName

    companion object {

        @JvmStatic
        fun getConfigurationDisplayName(@Nls configName: String, variant: OCVariant?): @Nls String {
            // Configuration "Debug" with a variant displayed as "x64" gives "Debug | x64"; with no
            // variant it is just "Debug".
            return if (variant == null) configName else "$configName | ${variant.displayName}"
        }

        @JvmStatic
        fun compareConfigurations(a: OCResolveConfiguration, b: OCResolveConfiguration): Int {
            // Case is ignored, so "debug" and "Debug" compare as 0.
            return a.displayName.compareTo(b.displayName, ignoreCase = true)
        }
    }
}
