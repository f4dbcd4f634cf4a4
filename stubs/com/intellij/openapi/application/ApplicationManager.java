// Stand-in for the IntelliJ Platform class com.intellij.openapi.application.ApplicationManager.
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static final Application application = new Application();

  public static Application getApplication() { return application; }
}
