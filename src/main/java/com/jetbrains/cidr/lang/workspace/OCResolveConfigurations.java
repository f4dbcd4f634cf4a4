/*
 * Decides which resolve configurations a source or header file is indexed and resolved under. A
 * file's own target configurations come first, and precompiled-header mappings take priority over
 * the workspace. When there are none, it uses the map from headers to configurations that
 * HeaderFilesToBuildSymbolsProvider builds by scanning every configuration's header search roots.
 * After that, a single configuration is chosen by chooser extensions, by a majority vote among
 * sibling files in the same directory, or as the smallest configuration. Both caches are
 * project-wide and are dropped whenever the workspace's resolve-configuration, source-file or
 * compiler-settings tracker changes.
 */
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.application.Experiments;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.NotNullLazyKey;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.PluginUtils;
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRootProcessor;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCResolveConfigurations {
  /**
   * Read from a system property when the class loads; setBuildHeaderSymbolsForAllConfigurations
   * can overwrite it later. When true, a header found under several configurations' search roots
   * is indexed under all of them rather than just one.
   */
  private static boolean ourBuildHeaderSymbolsForAllConfigurations = Boolean.parseBoolean(System.getProperty("cidr.build.header.symbols.for.all.configurations"));

  /**
   * Maps each directory to the configuration its sibling files mostly use. The values are weak
   * references, so caching never keeps a configuration reachable.
   */
  private static final NotNullLazyKey<CachedValue<Map<VirtualFile, Reference<OCResolveConfiguration>>>, Project> DIR_PREFERRED_CONFIG_CACHE =
    NotNullLazyKey.createLazyKey("DIR_PREFERRED_CONFIG_CACHE", project -> CachedValuesManager.getManager(project).createCachedValue(
      () -> {
        // The default project gets a null map, so findConfigurationFromNeighbours always returns
        // null for it.
        if (project.isDefault()) return new CachedValueProvider.Result<>(null, ModificationTracker.NEVER_CHANGED);

        final OCWorkspaceModificationTrackers tracker = OCWorkspace.getInstance(project).getModificationTrackers();
        // A fresh empty map is produced whenever any of the three trackers changes, which discards
        // every directory choice made under older settings.
        return new CachedValueProvider.Result<>(
          new ConcurrentHashMap<>(),
          tracker.getResolveConfigurationsTracker(),
          tracker.getSourceFilesTracker(),
          tracker.getCompilerSettingsTracker());
      }, false));

  /**
   * Asks each chooser extension in registration order and stops at the first non-null answer.
   * scoreRef receives how many choosers were asked: 2 if the second one answered, or the full
   * extension count when none did and the result is null.
   */
  @Nullable
  public static OCResolveConfiguration findPreselectedConfiguration(@NotNull Project project,
                                                                    @NotNull Collection<OCResolveConfiguration> configs,
                                                                    @Nullable Ref<Integer> scoreRef) {
    int score = 0;
    OCResolveConfiguration result = null;
    // The collection is copied into a List because choosers take a list.
    final List<OCResolveConfiguration> configurations = configs.stream().toList();
    for (OCResolveConfigurationChooser selector : OCResolveConfigurationChooser.EP_NAME.getExtensionList()) {
      //noinspection ConstantConditions
      result = selector.selectPreselectedResolveConfiguration(project, configurations);
      score++;
      if (result != null) break;
    }
    if (scoreRef != null) {
      scoreRef.set(score);
    }
    return result;
  }

  /**
   * The Boolean is true only when a chooser extension preselected the configuration. It is false
   * when the fallback suitable-configuration selection was used.
   */
  @NotNull
  public static Pair<OCResolveConfiguration, Boolean> findPreselectedOrSuitableConfiguration(@NotNull final Project project,
                                                                                             @NotNull Collection<OCResolveConfiguration> configs) {
    OCResolveConfiguration selectedConfiguration = findPreselectedConfiguration(project, configs, null);
    if (selectedConfiguration != null) {
      return Pair.create(selectedConfiguration, true);
    }
    OCResolveConfiguration suitableBuildConfig =
      OCResolveConfigurationChooser.Companion.selectSuitableResolveConfiguration(project, configs);
    return Pair.create(suitableBuildConfig, false);
  }

  @Nullable
  public static OCResolveConfiguration getPreselectedConfiguration(@NotNull VirtualFile virtualFile, @NotNull Project project) {
    final Collection<OCResolveConfiguration> configs = getAllBuildConfigurationsForIndexing(virtualFile, project);
    return findPreselectedOrSuitableConfiguration(project, configs).first;
  }

  /**
   * A file that is a precompiled header belongs to the configurations that use it as such, and
   * those take precedence over the workspace's own mapping.
   */
  @NotNull
  public static Collection<OCResolveConfiguration> getAllBuildConfigurationsOfTargetsOfFile(@NotNull VirtualFile virtualFile,
                                                                                            @NotNull Project project) {
    final Collection<OCResolveConfiguration> configOfPch = OCPCHCache.getBuildConfigurationByPchFile(virtualFile, project);
    if (!configOfPch.isEmpty()) return configOfPch;

    return OCWorkspace.getInstance(project).getConfigurationsForFile(virtualFile);
  }

  /**
   * Works through the fallbacks in order. It first tries the file's own targets. Next come the
   * configurations whose header roots contain it, or every workspace configuration if there are
   * none. A single configuration is then picked from those candidates.
   */
  @NotNull
  public static Collection<OCResolveConfiguration> getAllBuildConfigurationsForIndexing(@NotNull final VirtualFile virtualFile,
                                                                                        @NotNull Project project) {
    Collection<OCResolveConfiguration> result = getAllBuildConfigurationsOfTargetsOfFile(virtualFile, project);
    if (!result.isEmpty()) return result;

    Collection<OCResolveConfiguration> configurations = getConfigurationsToIndexForHeaderFile(project, virtualFile);
    // With the all-configurations flag set, a header under several roots keeps every configuration
    // that reaches it, and no single one is chosen.
    if (ourBuildHeaderSymbolsForAllConfigurations && !configurations.isEmpty()) {
      return configurations;
    }

    // A file reachable from no header root falls back to considering every configuration in the
    // workspace.
    if (configurations.isEmpty()) {
      configurations = OCWorkspace.getInstance(project).getConfigurations();
    }

    if (!Experiments.getInstance().isFeatureEnabled("cidr.resolve.configuration.discovery")) {
      // If the fallback selection yields null, createMaybeSingletonList gives an empty list.
      return ContainerUtil.createMaybeSingletonList(
        findPreselectedOrSuitableConfiguration(project, configurations).first
      );
    }

    OCResolveConfiguration preselectedConfig = findPreselectedConfiguration(project, configurations, null);
    if (preselectedConfig != null) {
      return Collections.singleton(preselectedConfig);
    }

    OCResolveConfiguration neighborsConfig = findConfigurationFromNeighbours(virtualFile, project);
    if (neighborsConfig != null) {
      return Collections.singleton(neighborsConfig);
    }

    // Collections.min uses OCResolveConfiguration's natural ordering, so the final fallback is
    // deterministic for a given set of configurations.
    return configurations.isEmpty() ? Collections.emptyList() :
           Collections.singletonList(Collections.min(configurations));
  }

  /**
   * Returns the configuration shared by most plain files directly in the file's directory, without
   * recursing into subdirectories. The answer is cached per directory.
   */
  @Nullable
  private static OCResolveConfiguration findConfigurationFromNeighbours(@NotNull final VirtualFile file, @NotNull Project project) {
    if (file.isDirectory()) return null;

    VirtualFile parentDir = file.getParent();
    if (parentDir == null) return null;

    Map<VirtualFile, Reference<OCResolveConfiguration>> dirPreferredConfigCache = DIR_PREFERRED_CONFIG_CACHE.getValue(project).getValue();
    if (dirPreferredConfigCache == null) return null;

    Reference<OCResolveConfiguration> resultRef = dirPreferredConfigCache.get(parentDir);
    // A cached entry can hold null, either because the directory had no configured siblings or
    // because the configuration was collected. Either way null is returned without recounting.
    if (resultRef != null) return resultRef.get();

    // Configurations are counted under their unique id, so one configuration is counted once per
    // sibling file that uses it.
    Map<String, Pair<OCResolveConfiguration, AtomicInteger>> id2Config = new HashMap<>();
    for (VirtualFile child : parentDir.getChildren()) {
      if (child.isDirectory()) continue;

      for (OCResolveConfiguration c : getAllBuildConfigurationsOfTargetsOfFile(child, project)) {
        final String id = c.getUniqueId();
        Pair<OCResolveConfiguration, AtomicInteger> data = id2Config.get(id);
        if (data == null) {
          id2Config.put(id, (data = Pair.create(c, new AtomicInteger())));
        }
        data.second.incrementAndGet();
      }
    }

    int maxCount = 0;
    OCResolveConfiguration result = null;

    // pick the configuration used by most sibling files, ties broken by the smallest one
    for (Pair<OCResolveConfiguration, AtomicInteger> data : id2Config.values()) {
      final OCResolveConfiguration c = data.first;
      final int count = data.second.get();

      // The first entry seen always becomes the candidate. For example, if a.cpp is in A, b.cpp is
      // in A and B, and c.cpp is in B, then A and B both count 2 and the one that compares smaller
      // wins.
      if (result == null || count > maxCount) {
        maxCount = count;
        result = c;
      }
      else if (count == maxCount && c.compareTo(result) < 0) {
        result = c;
      }
    }

    // A null result is cached too, so a directory with no configured files is scanned only once
    // per cache lifetime.
    dirPreferredConfigCache.put(parentDir, new WeakReference<>(result));
    return result;
  }

  @NotNull
  private static Collection<OCResolveConfiguration> getConfigurationsToIndexForHeaderFile(@NotNull Project project,
                                                                                          @NotNull VirtualFile file) {
    // Returns the configurations whose search roots contain the file, or an empty collection for a
    // file found in no root.
    return HeaderFilesToBuildSymbolsProvider.get(project).get(file);
  }

  @ApiStatus.Internal
  public static void setBuildHeaderSymbolsForAllConfigurations(boolean buildHeaderSymbolsForAllConfigurations) {
    ourBuildHeaderSymbolsForAllConfigurations = buildHeaderSymbolsForAllConfigurations;
  }

  @NotNull
  public static Collection<VirtualFile> getHeaderFilesToBuildSymbols(@NotNull Project project) {
    // The keys are every supported header found under any configuration's search roots.
    return HeaderFilesToBuildSymbolsProvider.get(project).keySet();
  }

  /**
   * Computes the map from each header file to every configuration whose compiler settings list a
   * search root containing it.
   */
  public static final class HeaderFilesToBuildSymbolsProvider
    implements CachedValueProvider<MultiMap<VirtualFile, OCResolveConfiguration>> {

    @NotNull private static final Key<CachedValue<MultiMap<VirtualFile, OCResolveConfiguration>>> KEY =
      Key.create("LIBRARY_FILES_KEY");
    @NotNull private final Project myProject;
    /**
     * Evaluated at most once per JVM. Off Windows it is null. On Windows it lists the
     * InstallationFolder of each SDK registered under the registry key. A Win32Exception leaves
     * whatever was collected up to that point, which can be an empty list.
     */
    @NotNull private static final NullableLazyValue<List<String>> ourWindowsKitsPath = NullableLazyValue.lazyNullable(() -> {
      List<String> windowsKitsPaths = null;
      if (SystemInfo.isWindows) {
        windowsKitsPaths = new ArrayList<>();
        try {
          String[] sdks = Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\WOW6432Node\\Microsoft\\Microsoft SDKs\\Windows");
          for (String sdk : sdks) {
            @Nullable String path =
              Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\WOW6432Node\\Microsoft\\Microsoft SDKs\\Windows\\" + sdk,
                                                  "InstallationFolder");
            if (path != null) {
              windowsKitsPaths.add(path);
            }
          }
        }
        catch (Win32Exception ignored) {
        }
      }
      return windowsKitsPaths;
    });
    /**
     * A snapshot of ourWindowsKitsPath taken when the provider is constructed.
     */
    @Nullable private final List<String> myWindowsKitsPaths;

    private HeaderFilesToBuildSymbolsProvider(@NotNull Project project, @Nullable List<String> windowsKitsPaths) {
      myProject = project;
      myWindowsKitsPaths = windowsKitsPaths;
    }

    /**
     * Used only when the registry yielded no paths. It spots SDK roots by a path substring
     * instead.
     */
    private static boolean hasAnyWindowsKits(List<HeadersSearchRoot> roots) {
      for (HeadersSearchRoot root : roots) {
        final VirtualFile virtualFile = root.getVirtualFile();
        if (virtualFile == null) continue;

        if (virtualFile.toString().contains("/Windows Kits/")) return true;
      }
      return false;
    }

    /**
     * Keeps Windows SDK roots out of header scanning. Off Windows, or with null paths, the roots
     * pass through unchanged. With an empty path list the settings lose all their roots if any one
     * of them looks like an SDK root. Otherwise a root is dropped if its path starts with a
     * registry folder or if it has no virtual file.
     */
    private List<HeadersSearchRoot> filterOutWindowsRoots(List<HeadersSearchRoot> headersSearchRoots) {
      if (!SystemInfo.isWindows || myWindowsKitsPaths == null) return headersSearchRoots;
      if (myWindowsKitsPaths.isEmpty()) return hasAnyWindowsKits(headersSearchRoots) ? ContainerUtil.emptyList() : headersSearchRoots;

      ArrayList<HeadersSearchRoot> result = new ArrayList<>();
      for (HeadersSearchRoot curRoot : headersSearchRoots) {
        VirtualFile virtualFile = curRoot.getVirtualFile();
        if (virtualFile == null) continue;

        final String path = virtualFile.toNioPath().toString();
        if (!ContainerUtil.exists(myWindowsKitsPaths, ignoredPath -> path.startsWith(ignoredPath))) {
          result.add(curRoot);
        }
      }
      return result;
    }

    @NotNull
    @Override
    public Result<MultiMap<VirtualFile, OCResolveConfiguration>> compute() {
      final boolean skipFrameworks = !PluginUtils.hasAppCode();
      MultiMap<VirtualFile, OCResolveConfiguration> headerConfigs = MultiMap.createSet();
      Map<HeadersSearchRoot, Set<VirtualFile>> scannedRootHeaders = CollectionFactory.createSmallMemoryFootprintMap();
      final OCModuleMapConfigurations moduleMaps = OCModuleMapConfigurations.getInstance(myProject);
      final Set<HeadersSearchRoot> alreadySeenRootInConfig = new HashSet<>();
      for (OCResolveConfiguration config : OCWorkspace.getInstance(myProject).getConfigurations()) {
        ProgressManager.checkCanceled();
        // Cleared for each configuration, so a root shared by several compiler settings of one
        // configuration is handled once. The same root is still counted again for every other
        // configuration.
        alreadySeenRootInConfig.clear();
        config.getAllCompilerSettings().forEach(settings -> {
          ProgressManager.checkCanceled();
          final List<HeadersSearchRoot> roots = filterOutWindowsRoots(settings.getHeadersSearchRoots().getAllRoots());
          for (HeadersSearchRoot eachRoot : roots) {
            ProgressManager.checkCanceled();
            if (!alreadySeenRootInConfig.add(eachRoot)) continue;

            if (scannedRootHeaders.containsKey(eachRoot)) {
              // reuse data
              for (VirtualFile header : scannedRootHeaders.get(eachRoot)) {
                ProgressManager.checkCanceled();
                headerConfigs.putValue(header, config);
              }
              continue;
            }

            // Framework roots skipped here are never recorded in scannedRootHeaders, so this check
            // runs again for each configuration. Frameworks are skipped whenever
            // PluginUtils.hasAppCode() is false.
            if (skipFrameworks && moduleMaps.isFrameworkSearchRoot(eachRoot)) continue;

            final Set<VirtualFile> headers = CollectionFactory.createSmallMemoryFootprintSet();
            processHeadersInRoot(eachRoot, moduleMaps, header -> {
              // Only supported files are kept. headers.add also drops a header that the walk and
              // the module-map callbacks deliver more than once.
              if (OCSupportedFileChecker.isSupported(myProject, header) && headers.add(header)) {
                headerConfigs.putValue(header, config);
              }
            });
            scannedRootHeaders.put(eachRoot, headers);
          }
        });
      }

      final OCWorkspaceModificationTrackers trackers = OCWorkspace.getInstance(myProject).getModificationTrackers();
      // An empty result is replaced by the shared MultiMap.empty() instance. The cache depends on
      // the same three trackers as the directory cache.
      return CachedValueProvider.Result.create(
        headerConfigs.isEmpty() ? MultiMap.empty() : headerConfigs,
        trackers.getResolveConfigurationsTracker(),
        trackers.getSourceFilesTracker(),
        trackers.getCompilerSettingsTracker()
      );
    }

    /**
     * For a framework that lists public headers, the module maps pass on only those headers and
     * skip the framework's contents. Otherwise its children are walked and each non-directory is
     * passed on. Returning true keeps the walk going. Afterwards the module maps may add further
     * public headers for the root.
     */
    private static void processHeadersInRoot(@NotNull HeadersSearchRoot eachRoot,
                                             @NotNull OCModuleMapConfigurations moduleMaps,
                                             @NotNull Consumer<? super VirtualFile> processor) {
      eachRoot.processChildren(new HeadersSearchRootProcessor() {
        @Override
        public @NotNull FrameworkResult processFramework(@NotNull AppleFramework framework) {
          ProgressManager.checkCanceled();
          List<VirtualFile> publicHeadersToInclude = moduleMaps.getPublicHeadersToInclude(framework);
          if (publicHeadersToInclude.isEmpty()) {
            return FrameworkResult.PROCESS_CHILDREN;
          }
          else {
            publicHeadersToInclude.forEach(processor);
            return FrameworkResult.SKIP_CHILDREN;
          }
        }

        @Override
        public boolean process(@NotNull VirtualFile file) {
          ProgressManager.checkCanceled();
          if (!file.isDirectory()) {
            processor.accept(file);
          }
          return true;
        }
      });
      moduleMaps.providePublicHeadersForRoot(eachRoot, processor);
    }

    /**
     * A new provider is created on every call, but compute only runs when the cached map is
     * missing or a tracker has changed.
     */
    @NotNull
    static MultiMap<VirtualFile, OCResolveConfiguration> get(@NotNull Project project) {
      CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
      MultiMap<VirtualFile, OCResolveConfiguration> headersToResolveConfig =
        cachedValuesManager.getCachedValue(project, KEY, new HeaderFilesToBuildSymbolsProvider(project, ourWindowsKitsPath.getValue()), false);
      return headersToResolveConfig;
    }
  }
}
