/*
 * Creates uniquely named temp files holding given text in a host directory and deletes them; a
 * file that is already gone is ignored.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.system.HostMachine
import java.nio.file.Files
import java.nio.file.Path

class TempFilesPool {
  fun writeToTempFile(host: HostMachine, text: String, dir: String, prefix: String, suffix: String): Path =
    Files.writeString(Files.createTempFile(host.getPath(dir), prefix, suffix), text)

  fun delete(path: Path) {
    Files.deleteIfExists(path)
  }
}
