// Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.VirtualFileWithId.
package com.intellij.openapi.vfs;

public interface VirtualFileWithId { int getId(); }
