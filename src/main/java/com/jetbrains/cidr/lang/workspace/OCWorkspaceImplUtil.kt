/*
 * Gathers compiler information for every unique settings group of a resolve-configuration model in
 * parallel, then writes it back into that model. collectCompilerSettingsAsync starts one future
 * per group through CompilerInfoCache. convertCompilerInfoResult turns each finished result into
 * messages plus an optional info/key pair. Once every future has finished,
 * applyCompilerTasksResults copies switches, defines, features and search paths into each group's
 * settings model and assigns implicit and precompiled includes per compiler key. The file also
 * holds the mapDiff helper, the DIFF_* bit flags it combines, and a UI-thread guard.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfo
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoEventCollector
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.Function

/**
 * Logger named "#" plus OCWorkspace's package; convertCompilerInfoResult and checkNoDispatch
 * report through it.
 */
val LOG = Logger.getInstance("#" + OCWorkspace::class.java.getPackage().getName())

// Sets the mapDiff flag when the key sets differ and ORs in the closure results for every common key.
fun <KEY, VALUE_A, VALUE_B> mapDiff(
  mapA: Map<KEY, VALUE_A>,
  mapB: Map<KEY, VALUE_B>,
  mapDiff: Int,
  closure: (VALUE_A, VALUE_B) -> Int
): Int {
  var result = 0
  // Example: keys {a,b} and {b,c} give common {b}, so the sizes differ, the mapDiff bit is set,
  // and the closure runs only for b.
  val commonKeys = mapA.keys.intersect(mapB.keys)
  if ((commonKeys.size != mapA.size) || (commonKeys.size != mapB.size)) {
    result = result or mapDiff
  }

  for (id in commonKeys) {
    result = result or closure(mapA[id]!!, mapB[id]!!)
  }
  return result
}

fun collectCompilerSettingsAsync(
  model: OCResolveConfiguration.ModifiableModel,
  environment: CidrToolEnvironment,
  projectPath: String,
  compilerInfoCache: CompilerInfoCache,
  executor: Executor,
  tempFilesPool: TempFilesPool,
  interner: OCWorkspaceInterner,
  progressHandler: Runnable
): CompletableFuture<List<CompilerInfoCache.Message>> {
  // The cast fails with ClassCastException for any other model implementation.
  val impl = model as OCResolveConfigurationImpl.ModifiableModelImpl
  // map is eager, so every cache request starts here; a cancellation check between entries aborts
  // the whole loop.
  val tasks = impl.compilerSettingsToCollect.map { uniqueSettings ->
    ProgressManager.checkCanceled()
    val languageKind = uniqueSettings.languageKind
    // An entry with no language kind, or with no compiler kind, executable, working dir or
    // switches, yields a null result, which mapNotNull drops later.
    if (languageKind == null) return@map CompletableFuture.completedFuture<CompilerTaskResult>(null)

    val sourcePointer = uniqueSettings.sourcePointer
    val mergedSettings = uniqueSettings.mergedSettings
    val compilerKind = mergedSettings.compiler?.kind ?: return@map CompletableFuture.completedFuture<CompilerTaskResult>(null)
    val compilerExecutable = mergedSettings.compiler?.executable ?: return@map CompletableFuture.completedFuture<CompilerTaskResult>(null)
    val compilerWorkingDir = mergedSettings.compiler?.workingDir ?: return@map CompletableFuture.completedFuture<CompilerTaskResult>(null)
    val originalSwitches = mergedSettings.switches ?: return@map CompletableFuture.completedFuture<CompilerTaskResult>(null)
    val asyncCompilerInfo = compilerInfoCache.getCompilerInfoAsync(impl.owner.project, languageKind, originalSwitches, compilerKind,
                                                                   compilerExecutable, compilerWorkingDir, environment,
                                                                   executor, tempFilesPool, interner, projectPath)
    // The settings model is built from the original settings before the info arrives;
    // applyCompilerTasksResults fills it in later.
    val settingsModel = OCResolveConfigurationImpl
      .CompilerSettingsModifiableModel(impl.owner, uniqueSettings.originalSettings, impl.filePointers, interner)

      val processCompilerInfo = Function<CompilerInfoCache.Result, CompilerTaskResult> { compilerInfoResult ->
        ProgressManager.checkCanceled()
        val (messages, compilerInfoAndKey) = convertCompilerInfoResult(compilerInfoResult)
        val compilerResult =
          if (compilerInfoAndKey != null) CompilerResult(
            languageKind, compilerKind, sourcePointer, compilerInfoAndKey.second, compilerInfoAndKey.first, settingsModel
          )
          else null
        CompilerTaskResult(messages, compilerResult)
      }
      // A failure cancels the global progress indicator and rethrows, so allOf below fails and
      // neither progressHandler nor the apply step runs.
      asyncCompilerInfo.thenApply(processCompilerInfo).exceptionally { e ->
        ProgressManager.getGlobalProgressIndicator()?.cancel()
        throw e
      }
  }.toList()
  // progressHandler runs only after all futures succeed; join then returns at once because every
  // task is already complete, and the apply step runs on the executor.
  return CompletableFuture.allOf(*tasks.toTypedArray())
    .thenRun(progressHandler)
    .thenApplyAsync({
      val results = tasks.mapNotNull { it.join() }
      applyCompilerTasksResults(results, impl)
    }, executor)
}

private fun convertCompilerInfoResult(compilerInfoResult: CompilerInfoCache.Result)
  : Pair<List<CompilerInfoCache.Message>, Pair<CompilerInfo, CompilerSettingsKey>?> {
  val messages = ArrayList<CompilerInfoCache.Message>()
  val compilerInfo = compilerInfoResult.info
  // With info present, each compiler warning becomes a WARNING message and the info is paired with
  // the result's key.
  if (compilerInfo != null) {
    for (warning in compilerInfo.warnings) {
      messages.add(CompilerInfoCache.Message(CompilerInfoCache.Message.Type.WARNING, warning))
    }
    return Pair(messages, Pair(compilerInfo, compilerInfoResult.key))
  }
  else {
    // Without info, the error text becomes an ERROR message; if there is no error either, only a
    // log error is written and no message is added.
    compilerInfoResult.error?.let { messages.add(CompilerInfoCache.Message(CompilerInfoCache.Message.Type.ERROR, it.message!!)) }
                           ?: LOG.error("No error in CidrProcessResult")
    return Pair(messages, null)
  }
}

private fun applyCompilerTasksResults(compilerResults: List<CompilerTaskResult>,
                                      model: OCResolveConfigurationImpl.ModifiableModelImpl): List<CompilerInfoCache.Message> {
  // Implicit includes of one compiler key, shared by all settings models that use that key
  data class ImplicitIncludesForModels(val implicitIncludes: List<VirtualFilePointer>) {
    val settingsModels = ArrayList<OCResolveConfigurationImpl.CompilerSettingsModifiableModel>()
  }

  // The mapper gathers precompiled includes per settings model; finish() returns them keyed by
  // compiler key.
  val pchMapper = PrecompiledIncludeMapper(model.owner, model.filePointers)
  val perKeyImplicitIncludesToUpdate = HashMap<CompilerSettingsKey, ImplicitIncludesForModels>()
  val messages = ArrayList<CompilerInfoCache.Message>()
  for (eachResult in compilerResults) {
    ProgressManager.checkCanceled()
    messages.addAll(eachResult.messages)
    val compilerResult = eachResult.compilerResult ?: continue
    compilerResult.settingsModel.setCompilerSwitches(compilerResult.compilerInfo.switches)
    compilerResult.settingsModel.setPreprocessorDefines(compilerResult.compilerInfo.defines)
    compilerResult.settingsModel.addCompilerFeatures(compilerResult.compilerInfo.features)
    compilerResult.settingsModel.setHeadersSearchPaths(compilerResult.compilerInfo.headersSearchPaths)
    compilerResult.settingsModel.setEmbedSearchPaths(compilerResult.compilerInfo.embedSearchPaths)
    // This reads the model's C++ language data, not the current result's language, so the flag is
    // the same on every iteration.
    val cppSettings = model.mutableData.languagesData[CLanguageKind.CPP]
    val hasStdModuleSearchPaths = cppSettings?.features?.get(OCCompilerFeatures.HAS_STD_MODULE_SEARCH_PATHS) == true
    if (hasStdModuleSearchPaths) {
      compilerResult.settingsModel.setModuleSearchPaths(compilerResult.compilerInfo.moduleSearchPaths)
    }
    // Implicit include pointers are created once per compiler key from the first result with that
    // key; later results with the same key only register their settings model.
    if (!perKeyImplicitIncludesToUpdate.containsKey(compilerResult.compilerKey)) {
      val implicitIncludes = compilerResult.compilerInfo.implicitIncludes.map {
        model.filePointers.createFor(it, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES)
      }
      perKeyImplicitIncludesToUpdate[compilerResult.compilerKey] = ImplicitIncludesForModels(implicitIncludes)
    }
    perKeyImplicitIncludesToUpdate[compilerResult.compilerKey]!!.settingsModels.add(compilerResult.settingsModel)

    pchMapper.collect(compilerResult.settingsModel,
                      compilerResult.languageKind,
                      compilerResult.sourcePointer,
                      compilerResult.compilerKey,
                      compilerResult.compilerInfo.precompiledIncludes)
  }
  // finish() must come after every result has been collected, because the merge below needs the
  // complete per-key map.
  val precompiledIncludes = pchMapper.finish()
  for ((key, implicitIncludes) in perKeyImplicitIncludesToUpdate) {
    for (settingsModel in implicitIncludes.settingsModels) {
      val additionalPrecompiledIncludes = precompiledIncludes[key]
      // Example: implicit [a] and precompiled [p] for a key give [a, p]; a missing or empty
      // precompiled list leaves [a].
      if (additionalPrecompiledIncludes.isNullOrEmpty()) {
        settingsModel.setImplicitIncludePointers(implicitIncludes.implicitIncludes)
      }
      else {
        settingsModel.setImplicitIncludePointers(implicitIncludes.implicitIncludes + additionalPrecompiledIncludes)
      }
    }
  }
  val project = model.owner.project
  // The set makes each distinct language/compiler pair log once, however many settings groups
  // share it.
  for ((languageKind, compilerKind) in compilerResults.mapNotNull { it.compilerResult }.map { Pair(it.languageKind, it.compilerKind) }.toSet()) {
    CompilerInfoEventCollector.logLanguageCompilerPair(project, languageKind, compilerKind)
  }
  return messages
}

fun checkNoDispatch() {
  val application = ApplicationManager.getApplication()
  // Passes in unit-test mode, in a headless environment, or off the dispatch thread; otherwise the
  // logger reports an assertion failure.
  LOG.assertTrue(application.isUnitTestMode || application.isHeadlessEnvironment || !application.isDispatchThread,
                 "This operation takes significant time and must not be called from UI-thread")
}

/**
 * Distinct single bits, so callers can OR them, for example as mapDiff's flag; DIFF_CONFIGS or
 * DIFF_SOURCES gives 0x03.
 */
const val DIFF_CONFIGS = 0x01
const val DIFF_SOURCES = 0x02
const val DIFF_COMPILER_SETTINGS = 0x04
const val DIFF_CLIENT_VERSION = 0x08
