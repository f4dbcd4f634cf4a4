// Stand-in for the IntelliJ Platform class com.intellij.ide.caches.CachesInvalidator.
package com.intellij.ide.caches;

public abstract class CachesInvalidator { public abstract void invalidateCaches(); }
