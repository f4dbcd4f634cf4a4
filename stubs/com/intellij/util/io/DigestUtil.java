// Stand-in for the IntelliJ Platform class com.intellij.util.io.DigestUtil.
package com.intellij.util.io;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {
  public static MessageDigest md5() {
    try { return MessageDigest.getInstance("MD5"); }
    catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }
}
