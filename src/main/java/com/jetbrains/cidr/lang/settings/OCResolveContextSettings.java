/*
 * Keeps the resolve configuration the user picked for a project, persisted in the workspace file
 * as that configuration's unique id. Selecting, resetting or loading state replaces the stored id
 * and then fires the selected-configuration event through the workspace modification trackers.
 * findPriorityConfiguration maps the stored id back onto a supplied collection. The public methods
 * that touch the id are synchronized, and the field is volatile.
 */
package com.jetbrains.cidr.lang.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceModificationTrackersImpl;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "OCResolveContextSettings", storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public final class OCResolveContextSettings implements PersistentStateComponent<OCResolveContextSettings.State> {
  private final @NotNull Project myProject;

  /**
   * Unique id of the chosen configuration; null means no configuration is preferred.
   */
  private volatile @Nullable String mySelectedConfiguration;

  public OCResolveContextSettings(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull OCResolveContextSettings getInstance(@NotNull Project project) {
    return project.getService(OCResolveContextSettings.class);
  }

  public synchronized void setSelectedConfiguration(@NotNull OCResolveConfiguration config) {
    mySelectedConfiguration = config.getUniqueId();
    notifyPrioritiesChange();
  }

  public synchronized void resetConfigurationPriorities() {
    mySelectedConfiguration = null;
    notifyPrioritiesChange();
  }

  /**
   * Returns the first configuration whose id equals the stored one. When no id is stored,
   * equals(null) is false for each entry, so the result is null, as it is when no entry matches.
   */
  public synchronized OCResolveConfiguration findPriorityConfiguration(@NotNull Collection<OCResolveConfiguration> configs) {
    OCResolveConfiguration result = null;
    for (OCResolveConfiguration c : configs) {
      if (c.getUniqueId().equals(mySelectedConfiguration)) {
        result = c;
        break;
      }
    }

    return result;
  }

  @Override
  public synchronized @NotNull State getState() {
    final State state = new State();
    // The snapshot copies only the id string, so later selections do not alter a State that was
    // already returned.
    state.configuration = mySelectedConfiguration;
    return state;
  }

  @Override
  public synchronized void loadState(@NotNull State state) {
    mySelectedConfiguration = state.configuration;
    notifyPrioritiesChange();
  }

  /**
   * The selection is cleared only when both configurations are present and their ids differ; a
   * null on either side leaves it as is.
   */
  public synchronized void onRunConfigurationChanged(@Nullable OCResolveConfiguration oldConfig, @Nullable OCResolveConfiguration newConfig) {
    if (oldConfig == null || newConfig == null) {
      return;
    }

    if (!oldConfig.getUniqueId().equals(newConfig.getUniqueId())) {
      resetConfigurationPriorities();
    }
  }

  public static class State {
    public @Nullable String configuration = null;
  }

  /**
   * Fires the event inside a read action, and casts the trackers to the implementation type that
   * exposes the fire method. It is not synchronized itself, but each caller in this class holds
   * the lock.
   */
  public void notifyPrioritiesChange() {
    ApplicationManager.getApplication().runReadAction(
      () -> ((OCWorkspaceModificationTrackersImpl)OCWorkspace.getInstance(myProject).getModificationTrackers())
        .fireSelectedResolveConfigurationChanged());
  }
}
