// Stand-in for the IntelliJ Platform class com.intellij.openapi.application.ReadAction.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import java.util.concurrent.locks.Lock;

public final class ReadAction {
  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
    Lock lock = ApplicationManager.getApplication().lock.readLock();
    lock.lock();
    try { return action.compute(); }
    finally { lock.unlock(); }
  }
}
