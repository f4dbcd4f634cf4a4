// Stand-in for the IntelliJ Platform class com.intellij.execution.ExecutionException.
package com.intellij.execution;

public class ExecutionException extends Exception {
  public ExecutionException(String message) { super(message); }

  public ExecutionException(Throwable cause) { super(cause); }

  public ExecutionException(String message, Throwable cause) { super(message, cause); }
}
