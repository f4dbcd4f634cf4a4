// Stand-in for the IntelliJ Platform class com.intellij.openapi.progress.ProcessCanceledException.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {}
