// Stand-in for the IntelliJ Platform class com.intellij.execution.util.ExecUtil.
package com.intellij.execution.util;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;

public final class ExecUtil {
  public static ProcessOutput execAndGetOutput(GeneralCommandLine commandLine) throws ExecutionException {
    Process process = commandLine.createProcess();
    try {
      process.getOutputStream().close();
      CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
      String stdout = read(process.getInputStream());
      return new ProcessOutput(stdout, stderr.join(), process.waitFor());
    }
    catch (IOException | UncheckedIOException e) { throw new ExecutionException(e); }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ExecutionException(e);
    }
    finally { process.destroy(); }
  }

  private static String read(InputStream in) {
    // Output is decoded with the JVM default charset in this stub, whereas the platform decodes it
    // with the command line's own charset.
    try { return new String(in.readAllBytes(), Charset.defaultCharset()); }
    catch (IOException e) { throw new UncheckedIOException(e); }
  }
}
