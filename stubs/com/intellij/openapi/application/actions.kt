// Stand-in for the IntelliJ Platform class com.intellij.openapi.application.ActionsKt.
package com.intellij.openapi.application

inline fun <T> runReadAction(action: () -> T): T {
  val lock = ApplicationManager.getApplication().lock.readLock()
  lock.lock()
  try {
    return action()
  }
  finally {
    lock.unlock()
  }
}

inline fun <T> runReadActionBlocking(action: () -> T): T = runReadAction(action)
