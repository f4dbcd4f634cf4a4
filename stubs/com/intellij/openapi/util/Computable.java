// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.Computable.
package com.intellij.openapi.util;

public interface Computable<T> { T compute(); }
