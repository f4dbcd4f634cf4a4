// Stand-in for the IntelliJ Platform class com.intellij.openapi.ui.DialogWrapper.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import com.intellij.ui.UiInterceptors;
import org.jetbrains.annotations.Nullable;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  private int exitCode = CANCEL_EXIT_CODE;

  protected DialogWrapper(@Nullable Project project) {}

  public void setTitle(String title) {}

  /**
   * Nothing is displayed; the result rests only on UiInterceptors and the exit code, while the
   * platform shows a modal dialog.
   */
  public boolean showAndGet() { return UiInterceptors.tryIntercept(this) && isOK(); }

  public void close(int exitCode) {
    this.exitCode = exitCode;
    dispose();
  }

  public boolean isOK() { return exitCode == OK_EXIT_CODE; }

  public void dispose() {}
}
