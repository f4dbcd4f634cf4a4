// Stand-in for the IntelliJ Platform class com.intellij.openapi.progress.ProgressIndicator.
package com.intellij.openapi.progress;

public interface ProgressIndicator { void cancel(); }
