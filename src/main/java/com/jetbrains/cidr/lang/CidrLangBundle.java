/*
 * Looks up texts by key in the messages.CidrLangBundle resource bundle; an unknown key throws
 * MissingResourceException.
 */
package com.jetbrains.cidr.lang;

import org.jetbrains.annotations.NotNull;

import java.util.ResourceBundle;

public final class CidrLangBundle {
  public static @NotNull String message(@NotNull String key) {
    return ResourceBundle.getBundle("messages.CidrLangBundle").getString(key);
  }
}
