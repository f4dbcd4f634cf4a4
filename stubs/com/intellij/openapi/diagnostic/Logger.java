// Stand-in for the IntelliJ Platform class com.intellij.openapi.diagnostic.Logger.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public final class Logger {
  private final java.util.logging.Logger log;

  private Logger(String name) { log = java.util.logging.Logger.getLogger(name); }

  public static Logger getInstance(String name) { return new Logger(name); }

  public static Logger getInstance(Class<?> c) { return new Logger("#" + c.getName()); }

  public boolean isDebugEnabled() { return log.isLoggable(Level.FINE); }

  public void debug(String message) { log.fine(message); }

  public void info(String message) { log.info(message); }

  public void warn(String message, Throwable t) { log.log(Level.WARNING, message, t); }

  public void error(String message) { log.severe(message); }

  public void error(String message, Throwable t) { log.log(Level.SEVERE, message, t); }

  public boolean assertTrue(boolean value, String message) {
    if (!value) error(message);
    return value;
  }
}
