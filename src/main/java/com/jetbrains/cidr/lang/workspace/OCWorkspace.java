/*
 * Declares the per-project workspace of resolve configurations, which can be read as a whole, per
 * client key, per file or by id. Changes go through a ModifiableModel obtained for one client key:
 * the caller sets a version, adds or removes configurations, then calls preCommit and commit. The
 * nested model is itself Disposable, like the workspace.
 */
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.annotations.RequiresWriteLock;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCWorkspace extends Disposable {
  /**
   * A ready-made client key for any method here that takes clientKey.
   */
  @NotNull @NonNls String LEGACY_CLIENT_KEY = "Legacy";

  /**
   * Asks the project for a service first and only falls back to the project component registered
   * under the same interface when no service is found.
   */
  static @NotNull OCWorkspace getInstance(@NotNull Project project) {
    OCWorkspace service = project.getService(OCWorkspace.class);
    return service != null ? service : project.getComponent(OCWorkspace.class);
  }

  int getClientVersion(@NotNull @NonNls String clientKey);

  @NotNull
  List<OCResolveConfiguration> getConfigurations();

  @NotNull
  List<OCResolveConfiguration> getConfigurations(@NotNull @NonNls String clientKey);

  /**
   * Lookup by VirtualFile; the overload below takes a bare file name instead.
   */
  @NotNull List<OCResolveConfiguration> getConfigurationsForFile(@NotNull VirtualFile file);

  @NotNull List<OCResolveConfiguration> getConfigurationsForFile(@NotNull @NlsSafe String fileName);

  @Nullable OCResolveConfiguration getConfigurationById(@NotNull @NonNls String id);

  /**
   * Same as the two-argument overload with clear set to false.
   */
  default @NotNull ModifiableModel getModifiableModel(@NotNull @NonNls String clientKey) throws ProcessCanceledException {
    return getModifiableModel(clientKey, false);
  }

  /**
   * May throw ProcessCanceledException, which by platform convention callers must let propagate
   * rather than catch.
   */
  @NotNull ModifiableModel getModifiableModel(@NotNull @NonNls String clientKey, boolean clear) throws ProcessCanceledException;

  OCWorkspaceModificationTrackers getModificationTrackers();

  interface ModifiableModel extends Disposable {
    void setClientVersion(int version);

    @NotNull OCWorkspaceInterner getInterner();

    @NotNull
    List<OCResolveConfiguration.ModifiableModel> getConfigurations();

    @Nullable
    OCResolveConfiguration.ModifiableModel getConfigurationById(@NotNull @NonNls String id);

    default @NotNull OCResolveConfiguration.ModifiableModel addConfiguration(@NotNull @NonNls String id,
                                                                             @NotNull @Nls String name) throws ProcessCanceledException {
      // Passes a null variant, so this reaches the four-argument overload through the one below.
      return addConfiguration(id, name, null);
    }

    default @NotNull OCResolveConfiguration.ModifiableModel addConfiguration(@NotNull @NonNls String id,
                                                                             @NotNull @Nls String name,
                                                                             @Nullable OCVariant variant) throws ProcessCanceledException {
      // Fills in the default file separators, so every addConfiguration overload ends in the
      // four-argument form.
      return addConfiguration(id, name, variant, OCResolveConfiguration.DEFAULT_FILE_SEPARATORS);
    }


    @NotNull OCResolveConfiguration.ModifiableModel addConfiguration(@NotNull @NonNls String id,
                                                                     @NotNull @Nls String name,
                                                                     @Nullable OCVariant variant,
                                                                     @NotNull CidrFileSeparators fileSeparators);

    void removeConfiguration(@NotNull OCResolveConfiguration.ModifiableModel configuration);

    void clear();

    void preCommit() throws ProcessCanceledException;

    /**
     * Only commit is marked as requiring the write lock, so callers must run it inside a write
     * action; preCommit carries no such mark.
     */
    @RequiresWriteLock
    boolean commit();
  }

}
