// Stand-in for the IntelliJ Platform class com.intellij.util.concurrency.annotations.RequiresWriteLock.
package com.intellij.util.concurrency.annotations;

public @interface RequiresWriteLock {}
