// Stand-in for the IntelliJ Platform class com.intellij.openapi.application.Application.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import java.awt.EventQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class Application {
  public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  public void runReadAction(Runnable action) {
    runReadAction(() -> {
      action.run();
      return null;
    });
  }

  public <T> T runReadAction(Computable<T> action) {
    lock.readLock().lock();
    try { return action.compute(); }
    finally { lock.readLock().unlock(); }
  }

  public void runWriteAction(Runnable action) {
    runWriteAction(() -> {
      action.run();
      return null;
    });
  }

  public <T> T runWriteAction(Computable<T> action) {
    lock.writeLock().lock();
    try { return action.compute(); }
    finally { lock.writeLock().unlock(); }
  }

  public void assertWriteAccessAllowed() {
    if (!lock.isWriteLockedByCurrentThread()) throw new IllegalStateException("Write access is allowed inside write-action only");
  }

  public boolean isUnitTestMode() { return Boolean.getBoolean("idea.is.unit.test"); }

  /**
   * Always true here, whatever the environment, while the platform reports whether the IDE really
   * runs without a display.
   */
  public boolean isHeadlessEnvironment() { return true; }

  public boolean isDispatchThread() { return EventQueue.isDispatchThread(); }
}
