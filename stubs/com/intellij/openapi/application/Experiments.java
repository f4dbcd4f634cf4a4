// Stand-in for the IntelliJ Platform class com.intellij.openapi.application.Experiments.
package com.intellij.openapi.application;

public final class Experiments {
  private static final Experiments instance = new Experiments();

  public static Experiments getInstance() { return instance; }

  /**
   * Only a JVM system property decides here, not the platform's experimental feature settings.
   */
  public boolean isFeatureEnabled(String id) { return Boolean.getBoolean(id); }
}
