// Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.Presentation.
package com.intellij.openapi.actionSystem;

public final class Presentation {
  private boolean enabled = true;

  public boolean isEnabled() { return enabled; }

  public void setEnabledAndVisible(boolean value) { enabled = value; }
}
