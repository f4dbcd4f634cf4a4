// Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.pointers.VirtualFilePointerListener.
package com.intellij.openapi.vfs.pointers;

public interface VirtualFilePointerListener { void validityChanged(VirtualFilePointer[] pointers); }
