// Stand-in for the IntelliJ Platform class com.intellij.execution.configurations.GeneralCommandLine.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.*;

public class GeneralCommandLine {
  private String exePath;
  private Path workDirectory;
  private final List<String> parameters = new ArrayList<>();
  private final Map<String, String> environment = new LinkedHashMap<>();

  public GeneralCommandLine withExePath(String exePath) {
    this.exePath = exePath;
    return this;
  }

  public GeneralCommandLine withWorkingDirectory(Path workDirectory) {
    this.workDirectory = workDirectory;
    return this;
  }

  public void addParameter(String parameter) { parameters.add(parameter); }

  public void addParameters(String... parameters) { addParameters(List.of(parameters)); }

  public void addParameters(List<String> parameters) { this.parameters.addAll(parameters); }

  public GeneralCommandLine withEnvironment(Map<String, String> environment) {
    this.environment.putAll(environment);
    return this;
  }

  public String getCommandLineString() {
    StringJoiner joiner = new StringJoiner(" ");
    for (String s : getCommand()) joiner.add(s.isEmpty() || s.contains(" ") ? '"' + s + '"' : s);
    return joiner.toString();
  }

  private List<String> getCommand() {
    List<String> command = new ArrayList<>(parameters);
    command.add(0, exePath);
    return command;
  }

  public Process createProcess() throws ExecutionException {
    ProcessBuilder builder = new ProcessBuilder(getCommand());
    // The platform class checks that the working directory exists before starting and fails with
    // its own message; here a missing directory only surfaces as the IOException from
    // ProcessBuilder.start.
    if (workDirectory != null) builder.directory(workDirectory.toFile());
    builder.environment().putAll(environment);
    try { return builder.start(); }
    catch (IOException e) { throw new ExecutionException(e.getMessage(), e); }
  }
}
