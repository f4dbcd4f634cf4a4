// Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.AnActionEvent.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public final class AnActionEvent {
  private final DataContext dataContext;
  private final Presentation presentation;

  public AnActionEvent(DataContext dataContext, Presentation presentation) {
    this.dataContext = dataContext;
    this.presentation = presentation;
  }

  public DataContext getDataContext() { return dataContext; }

  public Presentation getPresentation() { return presentation; }

  public @Nullable Project getProject() { return getData(CommonDataKeys.PROJECT); }

  public <T> @Nullable T getData(DataKey<T> key) { return key.getData(dataContext); }
}
