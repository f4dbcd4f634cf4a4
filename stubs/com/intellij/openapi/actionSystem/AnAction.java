// Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.AnAction.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
  protected AnAction(String text, String description, Icon icon) {}

  public void update(AnActionEvent e) {}

  public abstract void actionPerformed(AnActionEvent e);
}
