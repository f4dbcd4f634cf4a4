// Stand-in for the IntelliJ Platform class com.intellij.util.io.PathKt.
package com.intellij.util.io

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

fun Path.delete() {
  // A failed deletion is ignored here; the platform's version throws.
  toFile().deleteRecursively()
}

fun Path.outputStream(): OutputStream {
  Files.createDirectories(parent)
  return Files.newOutputStream(this)
}
