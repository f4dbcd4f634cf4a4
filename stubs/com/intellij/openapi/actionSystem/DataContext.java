// Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.DataContext.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface DataContext { @Nullable Object getData(String dataId); }
