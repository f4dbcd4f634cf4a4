// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.Version.
package com.intellij.openapi.util;

public final class Version {
  private final int major, minor, bugfix;

  public Version(int major, int minor, int bugfix) {
    this.major = major;
    this.minor = minor;
    this.bugfix = bugfix;
  }

  public boolean isOrGreaterThan(int major, int minor, int bugfix) {
    return Integer.compare(this.major, major) * 4 + Integer.compare(this.minor, minor) * 2 + Integer.compare(this.bugfix, bugfix) >= 0;
  }
}
