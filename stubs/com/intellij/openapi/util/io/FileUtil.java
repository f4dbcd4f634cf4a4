// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.io.FileUtil.
package com.intellij.openapi.util.io;

public final class FileUtil extends FileUtilRt {}
