// Stand-in for the IntelliJ Platform class com.intellij.execution.process.ProcessOutput.
package com.intellij.execution.process;

import java.util.List;

public final class ProcessOutput {
  private final String stdout;
  private final String stderr;
  private final int exitCode;

  public ProcessOutput(String stdout, String stderr, int exitCode) {
    this.stdout = stdout;
    this.stderr = stderr;
    this.exitCode = exitCode;
  }

  public String getStdout() { return stdout; }

  public String getStderr() { return stderr; }

  public List<String> getStdoutLines() { return lines(stdout); }

  public List<String> getStderrLines() { return lines(stderr); }

  private static List<String> lines(String text) { return text.lines().filter(s -> !s.isEmpty()).toList(); }

  public int getExitCode() { return exitCode; }
}
