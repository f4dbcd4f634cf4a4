/*
 * Maps -std= and /std: compiler switches to a C or C++ standard and orders standards by
 * declaration.
 */
package com.jetbrains.cidr.lang;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public enum OCLanguageStandard {
  /**
   * Each C++ constant lists the version suffixes it accepts after "c++" or "gnu++"; C accepts
   * none.
   */
  C, CPP98("98", "03"), CPP11("11", "0x"), CPP14("14", "1y"), CPP17("17", "1z"), CPP20("20", "2a"),
  CPP23("23", "2b", "26", "2c", "latest");

  private final List<String> myVersions;

  OCLanguageStandard(String... versions) {
    myVersions = List.of(versions);
  }

  public boolean supports(@NotNull OCLanguageStandard other) {
    // True only within one family and when this standard is not older: CPP17 supports CPP11 but
    // not CPP20, and no C++ standard supports C.
    return (this == C) == (other == C) && compareTo(other) >= 0;
  }

  // the last -std=/ /std: switch wins, as with the compilers
  public static @Nullable OCLanguageStandard findLanguageStandard(@NotNull List<String> switches) {
    OCLanguageStandard result = null;
    for (String s : switches) {
      if (!s.startsWith("-std=") && !s.startsWith("/std:")) continue;
      // Both prefixes are five characters long, so one cut serves both.
      String value = s.substring(5);
      // "-std=gnu++2a" gives version "2a" and so CPP20; "/std:c++latest" gives CPP23; "-std=c11"
      // has no C++ prefix and gives C.
      String version = value.startsWith("c++") ? value.substring(3) : value.startsWith("gnu++") ? value.substring(5) : null;
      if (version == null) {
        result = C;
        continue;
      }
      for (OCLanguageStandard standard : values()) {
        // A version no constant lists, such as "c++99x", leaves the result from any earlier switch
        // unchanged.
        if (standard.myVersions.contains(version)) result = standard;
      }
    }
    return result;
  }
}
