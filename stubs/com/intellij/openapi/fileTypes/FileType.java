// Stand-in for the IntelliJ Platform class com.intellij.openapi.fileTypes.FileType.
package com.intellij.openapi.fileTypes;

public interface FileType {
  String getName();
}
