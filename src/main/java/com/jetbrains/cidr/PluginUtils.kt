/*
 * Reports whether the running platform's prefix is exactly "AppCode".
 */
package com.jetbrains.cidr

import com.intellij.util.PlatformUtils

object PluginUtils {
  @JvmStatic
  fun hasAppCode() = PlatformUtils.getPlatformPrefix() == "AppCode"
}
