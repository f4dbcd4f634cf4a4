/*
 * Keeps each client's resolve configurations for a project in memory, saves them to a binary state
 * file, and rebuilds them from that file when the project opens. Readers use an immutable
 * StateHolder snapshot held in a volatile field. Changes go through a ModifiableModel: preCommit
 * computes compiler keys, indexing clusters and header search roots, then commit, under the write
 * lock, computes a diff bitmask and installs a new snapshot through updateWorkspaceState. Each
 * snapshot swap rebuilds the file cache, disposes the file pointers of replaced client states,
 * fires change events, and only then starts the new states' pointers.
 */
package com.jetbrains.cidr.lang.workspace

import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.io.FastInput
import com.esotericsoftware.kryo.io.FastOutput
import com.intellij.configurationStore.SettingsSavingComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.component1
import com.intellij.openapi.util.component2
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.DigestUtil
import com.intellij.util.io.delete
import com.intellij.util.io.outputStream
import com.jetbrains.cidr.lang.CidrProjectSettings
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRootFactory
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import java.io.IOException
import java.nio.file.Path
import java.util.Collections
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/**
 * Project service; getInstanceImpl casts the registered OCWorkspace service to this class, so the
 * cast fails if another implementation is registered.
 */
class OCWorkspaceImpl(
  val project: Project
) : OCWorkspace, SettingsSavingComponent {
  companion object {
    @JvmStatic fun getInstanceImpl(project: Project): OCWorkspaceImpl = project.getService(OCWorkspace::class.java) as OCWorkspaceImpl
  }

  /**
   * Replaced as a whole by doUpdateState and reset to EMPTY by dispose; volatile so readers on
   * other threads see the latest snapshot without locking.
   */
  @Volatile
  private var state: StateHolder = StateHolder.EMPTY

  /**
   * Set by initComponent after loading, or by test hooks. Until it is set, save does nothing,
   * fireEvents drops every event and doUpdateState skips the write-access assertion.
   */
  @Volatile
  var initialized = false
    private set

  @TestOnly
  constructor(project: Project, initialized: Boolean) : this(project) {
    this.initialized = initialized
  }

  /**
   * Built on first use by load or save.
   */
  private val serializer by lazy {
    OCWorkspaceSerializer()
  }
  private val modificationTrackersImpl = OCWorkspaceModificationTrackersImpl(project)

  /**
   * Runs initComponent as a project startup activity.
   */
  internal class InitializationActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
      getInstanceImpl(project).initComponent()
    }
  }

  @TestOnly
  fun setInitialized() {
    initialized = true
  }

  override fun dispose() {
    state = StateHolder.EMPTY
  }

  /**
   * An unknown client key yields 0, the same version that save treats as an empty client.
   */
  override fun getClientVersion(clientKey: String): Int = state.workspaceStates[clientKey]?.workspaceData?.clientVersion ?: 0

  override fun getConfigurations() = state.configurations
  override fun getConfigurations(clientKey: String): List<OCResolveConfiguration> = state.workspaceStates[clientKey]?.configurations ?: emptyList()
  override fun getConfigurationById(id: String) = state.configurationIds[id]

  /**
   * Only files carrying a persistent id can be looked up in the id-keyed cache; any other file
   * gets an empty list.
   */
  override fun getConfigurationsForFile(sourceFile: VirtualFile): List<OCResolveConfiguration> {
    if (sourceFile !is VirtualFileWithId) return emptyList()
    return state.cache.idsToConfigurations[sourceFile.id] ?: emptyList()
  }

  override fun getConfigurationsForFile(sourceFileUrl: String): List<OCResolveConfiguration> {
    return state.cache.urlsToConfigurations[sourceFileUrl] ?: emptyList()
  }

  @Throws(ProcessCanceledException::class)
  override fun getModifiableModel(clientKey: String, clear: Boolean): OCWorkspace.ModifiableModel {
    // With clear set, the model starts from a fresh empty state instead of the client's current
    // one.
    val originalState = if (clear) null else state.workspaceStates[clientKey]
    return runInNonCancellableReadAction(project) {
      // A disposed workspace makes the action return null, which the elvis below turns into
      // ProcessCanceledException.
      if (Disposer.isDisposed(this)) return@runInNonCancellableReadAction null
      ModifiableModelImpl(
        this,
        clientKey,
        originalState ?: WorkspaceStateHolder.createNewEmptyState(this)
      )
    } ?: throw ProcessCanceledException()
  }

  override fun getModificationTrackers(): OCWorkspaceModificationTrackers = modificationTrackersImpl

  @VisibleForTesting
  @RequiresWriteLock
  fun initComponent() {
    // Cancellation escapes without deleting the file. The finally block fires the
    // initialization-finished notification with the flag's current value, so listeners receive
    // false on an early return or a cancellation.
    try {
      if (project.isDefault) return

      val started = System.currentTimeMillis()

      val stateFile = stateFile
      // The cache is cleared before any state is read.
      OCWorkspaceCacheInvalidator.clearCache(project)
      if (stateFile.isRegularFile()) {
        try {
          load(stateFile)
        }
        catch (e: ProcessCanceledException) {
          throw e
        }
        catch (e: Throwable) {
          try {
            val message = "Cannot load OCWorkspace: $stateFile"

            // IOException is only logged as a warning, other failures are reported as errors
            when (e) {
              is IOException -> LOG.warn(message, e)
              else -> LOG.error(message, e)
            }
          }
          finally {
            // Deleted in finally, so an unreadable state file is removed even if logging throws,
            // and the next start begins empty.
            stateFile.delete()
          }
        }
      }

      if (LOG.isDebugEnabled) {
        val clientSizes = HashMap<String, Int>()
        for (clientKey in state.workspaceStates.keys) {
          clientSizes[clientKey] = getConfigurations(clientKey).size
        }
        LOG.debug(
          "OCWorkspace was initialized in " + StringUtil.formatDuration(System.currentTimeMillis() - started) +
          "." +
          "Read " + getConfigurations().size + " total configurations (" + clientSizes + ")."
        )
      }
      // Also reached when load returned early on a version mismatch; the workspace then counts as
      // initialized with empty state.
      initialized = true
    }
    finally {
      modificationTrackersImpl.fireWorkspaceInitializationFinished(initialized)
    }
  }

  override suspend fun save() {
    if (project.isDefault) return
    // Prevents an unread state file from being overwritten before initComponent has loaded it.
    if (!initialized) return

    // Local copy, so the whole save works on one snapshot even if a commit swaps the field
    // meanwhile.
    val state: StateHolder = state
    val stateFile = stateFile
    // If every client has version 0 and no configurations, which includes having no clients at
    // all, the file is deleted instead of written.
    if (state.workspaceStates.values.all { it.workspaceData.clientVersion == 0 && it.configurations.isEmpty() }) {
      stateFile.delete()
      return
    }

    // Skips the write when the snapshot is marked cached and the file is newer than the snapshot,
    // e.g. snapshot timestamp 1000 and file modified at 1500.
    if (state.isStateCacheValid && stateFile.toFile().lastModified() > state.timestamp) return

    withContext(Dispatchers.IO) {
      val before = System.currentTimeMillis()
      try {
        write(state, stateFile)
        // Lets the next save skip the write until a new snapshot or updateFilesCache clears the
        // mark.
        state.markStateCacheValid(true)
        LOG.debug(
          "OCWorkspace saved in " +
          StringUtil.formatDuration(System.currentTimeMillis() - before) +
          ", size = " + StringUtil.formatFileSize(stateFile.toFile().length()) +
          ", timestamp = " + state.timestamp +
          ", state file timestamp = " + stateFile.toFile().lastModified()
        )
      }
      catch (e: IOException) {
        LOG.warn("Cannot save OCWorkspace: $stateFile", e)
      }
      catch (e: ClassNotFoundException) {
        LOG.warn("Cannot save OCWorkspace: $stateFile", e)
      }
    }
  }

  val stateFile: Path
    get() = stateFile(project)

  @Throws(IOException::class)
  private fun write(state: StateHolder, stateFile: Path) {
    try {
      FastOutput(stateFile.outputStream(), 64 * 1024).use { out ->
        out.writeInt(SERIALIZATION_VERSION)
        out.writeLong(state.timestamp)
        out.writeInt(state.workspaceStates.size)
        for ((clientKey, workspaceState) in state.workspaceStates) {
          out.writeString(clientKey)
          serializer.writeStateData(out, workspaceState.workspaceData,
                                    workspaceState.configurations.map { (it as OCResolveConfigurationImpl).data })
        }
      }
    }
    catch (e: KryoException) { // Kryo failures are reported as I/O errors
      throw IOException(e)
    }
  }

  @Throws(IOException::class)
  private fun load(stateFile: Path) {
    LOG.debug("Reading OCWorkspace state from $stateFile")

    val allFilePointers = ArrayList<OCWorkspaceFilePointers>()
    try {
      FastInput(stateFile.inputStream(), 64 * 1024).use { `in` ->
        val internalVersion = `in`.readInt()
        if (internalVersion != SERIALIZATION_VERSION) {
          // A file written with another serialization version is ignored and the state stays
          // empty.
          return
        }

        val timestamp: Long = `in`.readLong()
        val size: Int = `in`.readInt()

        val interner = OCWorkspaceInterner()
        val workspaceStates: MutableMap<String, WorkspaceStateHolder> = LinkedHashMap(size)
        repeat(size) {
          val clientKey: String = `in`.readString()

          val filePointers = OCWorkspaceFilePointers(this)
          allFilePointers.add(filePointers)
          val (data: WorkspaceData, configs: List<ConfigurationData>) = serializer.readStateData(`in`, project, filePointers)
          // Vetoed clients release their pointers and are left out of the state.
          if (OCWorkspaceDeserializingVetoCondition.shouldDiscard(clientKey, data.clientVersion)) {
            Disposer.dispose(filePointers)
            return@repeat
          }

          val configurations = configs.map { config ->
            OCResolveConfigurationImpl(project, config.unmodifiableCopy(interner, filePointers))
          }

          // For a duplicate client key the first entry is kept; putIfAbsent then returns the
          // existing holder, so the duplicate's pointers are disposed.
          workspaceStates.putIfAbsent(
            clientKey,
            WorkspaceStateHolder.newStateWith(
              data.unmodifiableCopy(),
              configurations,
              filePointers
            )
          )?.let { Disposer.dispose(filePointers) }
        }

        // Passes diff 0; initialized is still false here, so no event fires anyway.
        updateFullState(StateHolder.newStateWith(timestamp, workspaceStates), 0)
      }
      // After success the new state holders own the pointers, so the list is emptied to keep
      // finally from disposing them.
      allFilePointers.clear()
    }
    catch (e: KryoException) { // Kryo failures are reported as I/O errors
      throw IOException(e)
    }
    finally {
      for (filePointers in allFilePointers) {
        Disposer.dispose(filePointers)
      }
    }
  }

  /**
   * New snapshot, the client states whose pointers must be disposed, and the client states whose
   * pointers must be started.
   */
  private data class StateChange(
    val newState: StateHolder,
    val outdatedWorkspaceStates: Collection<WorkspaceStateHolder>,
    val newWorkspaceStates: Collection<WorkspaceStateHolder>
  )

  /**
   * Write access is asserted only after initialization, because load installs state during
   * startup.
   */
  private inline fun doUpdateState(diff: Int, getChange: (StateHolder) -> StateChange) {
    if (initialized) {
      ApplicationManager.getApplication().assertWriteAccessAllowed()
    }

    val (newState: StateHolder, outdatedWorkspaceStates, newWorkspaceStates) = getChange(state)

    /**
     * The file cache is built before the snapshot is published, so readers never see the new
     * snapshot without it.
     */
    newState.buildOrUpdateFilesCache()
    state = newState

    /**
     * Outdated pointers are released only after the swap, then events fire, and new pointers are
     * initialized last.
     */
    for (outdatedWorkspaceState in outdatedWorkspaceStates) {
      Disposer.dispose(outdatedWorkspaceState.filePointers)
    }

    fireEvents(diff)

    for (newWorkspaceState in newWorkspaceStates) {
      newWorkspaceState.filePointers.init(this)
    }
  }

  /**
   * Replaces every client, so all pointers of the old snapshot are disposed.
   */
  private fun updateFullState(newState: StateHolder, diff: Int) {
    doUpdateState(diff) { oldState ->
      StateChange(newState, oldState.workspaceStates.values, newState.workspaceStates.values)
    }
  }

  /**
   * Copies the map and replaces or adds the key; LinkedHashMap keeps existing client order and
   * appends a new key. With 3 clients and a new key, capacity is 4.
   */
  internal fun updateWorkspaceState(key: String, newWorkspaceState: WorkspaceStateHolder, diff: Int) {
    doUpdateState(diff) { oldState ->
      val oldWorkspaceStates = oldState.workspaceStates
      val oldWorkspaceState = oldWorkspaceStates[key]
      val newCapacity = oldWorkspaceStates.size + (if (oldWorkspaceState == null) 1 else 0)
      val newWorkspaceStates = LinkedHashMap<String, WorkspaceStateHolder>(newCapacity).also {
        it.putAll(oldWorkspaceStates)
        it[key] = newWorkspaceState
      }
      StateChange(
        StateHolder.newStateWith(System.currentTimeMillis(), newWorkspaceStates),
        outdatedWorkspaceStates = listOfNotNull(oldWorkspaceState),
        newWorkspaceStates = listOf(newWorkspaceState)
      )
    }
  }

  /**
   * Each event flag is true when its bit is set, e.g. DIFF_CONFIGS or DIFF_CLIENT_VERSION gives
   * configs and client version true, sources and compiler settings false.
   */
  internal fun fireEvents(diff: Int) {
    if (!initialized) return
    if (diff == 0) return
    modificationTrackersImpl.fireWorkspaceChanged(
      OCWorkspaceEventImpl(
        (diff and DIFF_CONFIGS) == DIFF_CONFIGS,
        (diff and DIFF_SOURCES) == DIFF_SOURCES,
        (diff and DIFF_COMPILER_SETTINGS) == DIFF_COMPILER_SETTINGS,
        (diff and DIFF_CLIENT_VERSION) == DIFF_CLIENT_VERSION
      )
    )
  }

  internal fun updateFilesCache(updatedPointers: Array<VirtualFilePointer>?) {
    // When the cache changes, the snapshot loses its cached mark, so the next save writes the file
    // again.
    val updated = state.buildOrUpdateFilesCache(updatedPointers)
    if (updated) {
      state.markStateCacheValid(false)
    }
  }

  fun fireWorkspaceInitializedEvent() {
    // Builds a diff from the current contents; fireEvents still drops it unless the workspace is
    // initialized.
    val diff = fillDiffForFreshInitializedWorkspace()
    fireEvents(diff)
  }

  /**
   * With no configurations the result is 0 and no event fires. Otherwise the configs and
   * compiler-settings bits are set, plus the sources bit if any configuration has sources; the
   * client-version bit is never set here.
   */
  private fun fillDiffForFreshInitializedWorkspace(): Int {
    val configurations = configurations
    if (configurations.isEmpty()) {
      return 0
    }

    // bits as decoded by fireEvents
    var diff = DIFF_CONFIGS or DIFF_COMPILER_SETTINGS
    val hasSources = configurations.any { config -> config.sources.isNotEmpty() }

    if (hasSources) {
      diff = diff or DIFF_SOURCES
    }
    return diff
  }

  /**
   * Edits mutable copies of one client's data; the workspace stays unchanged until commit. The
   * required order is preCommit, then commit, tracked by State.
   */
  class ModifiableModelImpl(
    private val owner: OCWorkspaceImpl,
    private val key: String,
    originalState: WorkspaceStateHolder
  ) : OCWorkspace.ModifiableModel {
    private val project: Project
      get() = owner.project
    private val started: Long = System.currentTimeMillis()
    private var state = State.DEFAULT
    /**
     * Owned by the model until commit hands it to the new state; dispose releases it otherwise.
     */
    private var filePointers: OCWorkspaceFilePointers = runInNonCancellableReadAction(owner.project) {
      OCWorkspaceFilePointers(owner)
    }
    private val interner = OCWorkspaceInterner()

    private val mutableData: WorkspaceData = originalState.workspaceData.mutableCopy()

    /**
     * Keyed by uniqueId; each existing configuration is wrapped with the model's shared pointers
     * and interner.
     */
    private val configurations: MutableMap<String, OCResolveConfigurationImpl.ModifiableModelImpl>
    = originalState.configurations.associateTo(mutableMapOf()) { configuration ->
      val config = configuration as OCResolveConfigurationImpl
      config.uniqueId to OCResolveConfigurationImpl.ModifiableModelImpl(config, filePointers, interner)
    }

    private enum class State {
      DEFAULT, PRE_COMMITTED, COMMITTED
    }

    override fun setClientVersion(version: Int) {
      mutableData.clientVersion = version
    }

    override fun clear() {
      mutableData.clear()
      configurations.clear()
    }

    override fun getInterner(): OCWorkspaceInterner = interner
    override fun getConfigurations(): List<OCResolveConfiguration.ModifiableModel> = Collections.unmodifiableList(configurations.values.toList())
    override fun getConfigurationById(id: String) = configurations[id]

    @Throws(ProcessCanceledException::class)
    override fun addConfiguration(
      id: String,
      name: String,
      variant: OCVariant?,
      fileSeparators: CidrFileSeparators
    ): OCResolveConfiguration.ModifiableModel {
      // Ids must be unique within the model.
      if (configurations.containsKey(id)) throw IllegalStateException("Configuration with id '$id' already exists")
      val displayName = OCResolveConfigurationImpl.getConfigurationDisplayName(name, variant)
      val data = ConfigurationData(id, name, variant, displayName, fileSeparators, CompilerSettingsData(), emptyMap(), emptyMap(), null)
      val config = OCResolveConfigurationImpl.ModifiableModelImpl(
        OCResolveConfigurationImpl(project, data),
        filePointers,
        interner
      )
      configurations[config.uniqueId] = config
      return config
    }

    override fun removeConfiguration(configuration: OCResolveConfiguration.ModifiableModel) {
      configurations.remove(configuration.uniqueId)
    }

    @Throws(ProcessCanceledException::class)
    override fun preCommit() {
      checkNoDispatch()
      if (state != State.DEFAULT) {
        LOG.error("Wrong state: $state")
        return
      }
      state = State.PRE_COMMITTED

      val pointersToDispose = filePointers
      try {
        filePointers = runInNonCancellableReadAction(project) {
          OCWorkspaceFilePointers(owner)
        }

        val alreadyCreatedHeaderPaths = HashMap<HeadersSearchPath, HeadersSearchRoot>()

        // One reusable buffer, 64 KB to start, with -1 as the maximum size so the buffer can keep
        // growing.
        val serializer = OCWorkspaceSerializer(true)
        val digest = DigestUtil.md5()
        val clusterContext = ClusterCalculator()
        var counter = 0
        var digestTime: Long = 0
        FastOutput(65536, -1).use { output ->
          for (config in configurations.values) {
            for (compilerSettings in config.compilerSettingsToCollect) {
              ProgressManager.checkCanceled()
              ++counter

              val before = System.currentTimeMillis()
              try {
                compilerSettings.mergedSettings.clearCalculated()
                serializer.writeCompilerSettingsDataDirectly(
                  output,
                  compilerSettings.languageKind,
                  compilerSettings.mergedSettings
                )
                // The digest covers only the bytes of this settings entry, because the buffer is
                // cleared and the digest reset after each one. Equal language kind and merged
                // settings give an equal key.
                digest.update(output.buffer, 0, output.position())
                compilerSettings.originalSettings.calculatedCompilerKey = CompilerSettingsKey(StringUtil.toHexString(digest.digest()))
                digest.reset()
                output.clear()

                // The reset digest is reused to hash the indexing cluster.
                clusterContext.calculateCluster(compilerSettings.mergedSettings, digest)
                compilerSettings.originalSettings.calculatedIndexingCluster =
                  CompilerSettingsKey(StringUtil.toHexString(digest.digest()))
                digest.reset()

                digestTime += System.currentTimeMillis() - before
              }
              catch (e: IOException) {
                // Wrapped so IOException leaves preCommit unchecked.
                throw RuntimeException(e)
              }

              compilerSettings.originalSettings.calculatedHeadersSearchRoots = compilerSettings.originalSettings.headerSearchPaths?.let {
                HeadersSearchRoots.create(it.map { headersSearchPath ->
                  ProgressManager.checkCanceled()
                  // Roots are cached by path for this call, so a header path shared by several
                  // settings gets one root and one set of pointers. A disposed project cancels the
                  // call.
                  alreadyCreatedHeaderPaths[headersSearchPath] ?: ReadAction.compute<HeadersSearchRoot, RuntimeException> {
                    if (project.isDisposed) throw ProcessCanceledException()
                    HeadersSearchRootFactory.createSearchRoot(headersSearchPath, project) {
                      filePointers.createFor(it, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES)
                    }
                  }.also {
                    alreadyCreatedHeaderPaths[headersSearchPath] = it
                  }
                })
              }
            }

            // Enabled languages are those with custom settings plus the language of every source
            // file.
            config.mutableData.calculatedEnabledLanguages = HashSet<OCLanguageKind>().apply {
              for ((lang, compilerSettingsData) in config.mutableData.languagesData) {
                if (compilerSettingsData.hasCustomSettings()) {
                  add(lang)
                }
              }
              for (sourceFileOptionsData in config.mutableData.sourcesData.values) {
                add(sourceFileOptionsData.languageKind)
              }
            }
          }
        }

        if (LOG.isDebugEnabled) {
          LOG.debug("Compiler key calculation for " + counter + " settings took " + StringUtil.formatDuration(digestTime))
        }

        // A fresh interner is shared by all configurations' preCommit.
        val interner = OCWorkspaceInterner()
        for (config in configurations.values) {
          config.preCommit(interner, filePointers)
        }
      }
      finally {
        // The old pointers are disposed even when the work is cancelled.
        Disposer.dispose(pointersToDispose)
      }
    }

    @RequiresWriteLock
    override fun commit(): Boolean {
      if (state != State.PRE_COMMITTED) {
        LOG.error("Wrong state: $state")
        return false
      }
      state = State.COMMITTED

      if (project.isDisposed) {
        LOG.debug("Project is already disposed")
        Disposer.dispose(filePointers)
        return false
      }

      val workspaceState = owner.state.workspaceStates[key]
      val oldConfigurations: Map<String, OCResolveConfigurationImpl> =
        workspaceState?.configurations?.associateBy { (it as OCResolveConfigurationImpl).uniqueId } ?: emptyMap()

      val oldConfigData: Map<String, ConfigurationData> = oldConfigurations.mapValues { (_, config) -> config.data }

      val oldClientVersion = workspaceState?.workspaceData?.clientVersion
      // Compares the stored data of each id with the model's data; a missing old version or a
      // changed one adds DIFF_CLIENT_VERSION.
      var diff = mapDiff(
        oldConfigData,
        configurations,
        DIFF_CONFIGS
      ) { oldConfig, newConfig -> oldConfig.diffWith(newConfig.mutableData) }
      val clientVersion = mutableData.clientVersion
      if (oldClientVersion == null || clientVersion != oldClientVersion) {
        diff = diff or DIFF_CLIENT_VERSION
      }

      // An unchanged diff is skipped only when old configurations exist; with no old
      // configurations, a zero diff still installs the new state.
      if (diff == 0 && oldConfigData.isNotEmpty()) {
        Disposer.dispose(filePointers)
        if (LOG.isDebugEnabled) {
          LOG.debug("OCWorkspace not changed. Setup took  " + StringUtil.formatDuration(System.currentTimeMillis() - started))
        }
        return false
      }

      // Existing configuration objects take the new data and stay in the list, so references held
      // elsewhere remain the same objects across commits; new ids use the model's own object.
      val unmodifiableConfigs = configurations.values.map { model ->
        model.owner.data = model.mutableData
        var newConfig = model.owner
        val oldConfig = oldConfigurations[newConfig.uniqueId]
        if (oldConfig != null) {
          oldConfig.data = newConfig.data
          newConfig = oldConfig
        }
        newConfig
      }
      val newWorkspaceState =
        WorkspaceStateHolder.newStateWith(mutableData.unmodifiableCopy(), ContainerUtil.unmodifiableOrEmptyList(unmodifiableConfigs), filePointers)

      // Hands filePointers to the new state; the replaced client state's pointers are disposed
      // inside doUpdateState.
      owner.updateWorkspaceState(key, newWorkspaceState, diff)

      if (LOG.isDebugEnabled) {
        LOG.debug("OCWorkspace setup took  " + StringUtil.formatDuration(System.currentTimeMillis() - started))
      }
      return true
    }

    override fun dispose() {
      // After commit the pointers belong to the workspace or were already disposed.
      if (state == State.COMMITTED) return
      Disposer.dispose(filePointers)
    }
  }
}

/**
 * When the setting allows, runs the action in a read action, checking cancellation first and
 * throwing ProcessCanceledException for a disposed project. Otherwise the action runs directly
 * with neither check.
 */
internal inline fun <T> runInNonCancellableReadAction(project: Project, action: () -> T): T {
  return if (CidrProjectSettings.isReadActionInOCWorkspaceAllowed) {
    return runReadAction {
      ProgressManager.checkCanceled()
      if (project.isDisposed) throw ProcessCanceledException()
      action()
    }
  } else {
    action()
  }
}
