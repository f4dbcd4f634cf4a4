// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.text.StringUtil.
package com.intellij.openapi.util.text;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Pattern;
import javax.lang.model.SourceVersion;
import org.jetbrains.annotations.Nullable;

public final class StringUtil {
  /**
   * Raw number plus unit, unlike the platform's scaled, readable durations and sizes.
   */
  public static String formatDuration(long ms) { return ms + " ms"; }

  public static String formatFileSize(long bytes) { return bytes + " B"; }

  public static String toHexString(byte[] bytes) { return HexFormat.of().formatHex(bytes); }

  /**
   * excludeSeparator is ignored, so separators are always dropped from the pieces.
   */
  public static List<String> split(String s, String separator, boolean excludeSeparator, boolean excludeEmptyStrings) {
    return Arrays.stream(s.split(Pattern.quote(separator), -1)).filter(p -> !excludeEmptyStrings || !p.isEmpty()).toList();
  }

  public static boolean isEmpty(@Nullable String s) { return s == null || s.isEmpty(); }

  public static boolean isJavaIdentifier(String s) { return SourceVersion.isIdentifier(s); }
}
