/*
 * Pairs a source extension with a header extension, where an empty header means no header, and
 * lists the default pairs offered for new files.
 */
package com.jetbrains.cidr.lang.settings;

import com.jetbrains.cidr.lang.OCFileTypeHelpers;

import java.util.List;
import java.util.stream.Stream;

public final class FileExtensionPair {
  /**
   * The three classic pairs come first, then one header-less pair per module extension in
   * moduleExtensions order; toList makes the list unmodifiable.
   */
  public static final List<FileExtensionPair> DEFAULTS = Stream.concat(
    Stream.of(new FileExtensionPair("cpp", "h"), new FileExtensionPair("cpp", "hpp"), new FileExtensionPair("cc", "hh")),
    OCFileTypeHelpers.moduleExtensions().stream().map(ext -> new FileExtensionPair(ext, ""))).toList();

  public final String mySourceExt;
  public final String myHeaderExt;

  public FileExtensionPair(String sourceExt, String headerExt) {
    mySourceExt = sourceExt;
    myHeaderExt = headerExt;
  }
}
