/*
 * Read view of compiler settings held at default, language or source level of a configuration, and
 * the writable model for them. The read side gives compiler identity and switches, search paths
 * for headers, embeds and modules, implicit and mapped includes, defines, feature values keyed by
 * feature type, and keys for caching and indexing. Each setter takes a nullable value; only
 * addCompilerFeatures requires a map.
 */
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.embedRoots.EmbedSearchPath;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots;
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCCompilerSettings {
  @Nullable OCCompilerKind getCompilerKind();

  /**
   * Nullable, like the compiler kind and working dir, when no compiler was set.
   */
  @Nullable File getCompilerExecutable();

  @Nullable File getCompilerWorkingDir();

  /**
   * Switches may be null, unlike the list getters, which always return a list.
   */
  @Nullable CidrCompilerSwitches getCompilerSwitches();

  @NotNull List<HeadersSearchPath> getHeadersSearchPaths();

  @NotNull List<EmbedSearchPath> getEmbedSearchPaths();

  @NotNull List<ModuleSearchPath> getModuleSearchPaths();

  @NotNull HeadersSearchRoots getHeadersSearchRoots();

  @NotNull List<VirtualFile> getImplicitIncludes();

  /**
   * Includes come in two forms, as files and as URL strings, each with its own setter below.
   */
  @NotNull List<String> getImplicitIncludeUrls();

  /**
   * Null when the include name has no mapped file.
   */
  @Nullable VirtualFile getMappedInclude(@NotNull String include);

  @Nullable String getMappedIncludeUrl(@NotNull String include);

  @NotNull List<String> getPreprocessorDefines();

  /**
   * Each feature type keys a value whose type the Type parameter carries.
   */
  @NotNull Map<OCCompilerFeatures.Type<?>, ?> getCompilerFeatures();

  /**
   * May be null.
   */
  @Nullable CompilerSettingsKey getCachingKey();

  @Nullable Object getIndexingCluster();

  interface ModifiableModel {
    /**
     * Kind, executable and working dir are set in one call, as main does with the resolved kind.
     */
    void setCompiler(@Nullable OCCompilerKind kind, @Nullable File executable, @Nullable File workingDir);

    void setCompilerSwitches(@Nullable CidrCompilerSwitches switches);

    void setHeadersSearchPaths(@Nullable List<HeadersSearchPath> paths);

    void setEmbedSearchPaths(@Nullable List<EmbedSearchPath> paths);

    void setModuleSearchPaths(@Nullable List<ModuleSearchPath> paths);

    void setImplicitIncludes(@Nullable List<VirtualFile> includes);

    void setImplicitIncludeUrls(@Nullable List<String> includes);

    void setMappedIncludes(@Nullable Map<String, VirtualFile> mappedIncludes);

    void setMappedIncludeUrls(@Nullable Map<String, String> mappedIncludes);

    void setPreprocessorDefines(@Nullable List<String> defines);

    void setCompilerFeatures(@Nullable Map<OCCompilerFeatures.Type<?>, ?> features);

    /**
     * Takes a non-null map, unlike every setter.
     */
    void addCompilerFeatures(@NotNull Map<OCCompilerFeatures.Type<?>, ?> features);

    void clear();
  }
}
