/*
 * A named, comparable build configuration of a project: it lists source files, each with a
 * declared language, and resolves compiler settings per language and optionally per source, with
 * files given as VirtualFile or as URL. Its ordering is what the closest-configuration search
 * sorts by and what the suitable-configuration fallback takes the minimum of. ModifiableModel
 * fills one in: default settings, per-language settings, and per-source settings returned from
 * addSource, as main does.
 */
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCResolveConfiguration extends Comparable<OCResolveConfiguration>, UserDataHolder {
  /**
   * Configurations start with UNIX separators.
   */
  @NotNull CidrFileSeparators DEFAULT_FILE_SEPARATORS = CidrFileSeparators.UNIX;

  @NotNull Project getProject();

  @NotNull String getUniqueId();

  @NotNull String getName();

  @Nullable OCVariant getVariant();

  @NotNull String getDisplayName();

  @NotNull Collection<VirtualFile> getSources();

  boolean hasSourceFile(@NotNull VirtualFile sourceFile);

  @NotNull Collection<String> getSourceUrls();

  @NotNull CidrFileSeparators getFileSeparators();

  /**
   * Nullable; main treats every listed source as having a declared language.
   */
  @Nullable OCLanguageKind getDeclaredLanguageKind(@NotNull VirtualFile sourceFile);

  @Nullable OCLanguageKind getDeclaredLanguageKind(@NotNull String sourceFileUrl);

  @NotNull Set<OCLanguageKind> getEnabledLanguageKinds();

  /**
   * Every settings object of the configuration; the precompiled header cache walks these for
   * implicit includes.
   */
  @NotNull Stream<OCCompilerSettings> getAllCompilerSettings();

  default @NotNull OCCompilerSettings getCompilerSettings(@NotNull OCLanguageKind languageKind) {
    // A null source asks for the settings of the language as a whole.
    return getCompilerSettings(languageKind, (VirtualFile)null);
  }

  @NotNull OCCompilerSettings getCompilerSettings(@NotNull OCLanguageKind languageKind, @Nullable VirtualFile sourceFile);

  @NotNull OCCompilerSettings getCompilerSettings(@NotNull OCLanguageKind languageKind, @Nullable String sourceFileUrl);

  interface ModifiableModel {
    @NotNull String getUniqueId();

    void setFileSeparators(@NotNull CidrFileSeparators separators);

    @NotNull OCCompilerSettings.ModifiableModel getDefaultCompilerSettings();

    @NotNull OCCompilerSettings.ModifiableModel getLanguageCompilerSettings(@NotNull OCLanguageKind languageKind);

    /**
     * Returns the source's settings model, which the caller fills with compiler, switches and the
     * rest.
     */
    @NotNull OCCompilerSettings.ModifiableModel addSource(@NotNull VirtualFile file, @NotNull OCLanguageKind languageKind);

    @NotNull OCCompilerSettings.ModifiableModel addSource(@NotNull String url, @NotNull OCLanguageKind languageKind);

    void removeSource(@NotNull VirtualFile file);

    void removeSource(@NotNull String url);

    /**
     * Nullable, for files that have no source settings.
     */
    @Nullable OCCompilerSettings.ModifiableModel getSourceCompilerSettings(@NotNull VirtualFile file);

    @Nullable OCCompilerSettings.ModifiableModel getSourceCompilerSettings(@NotNull String url);
  }
}
