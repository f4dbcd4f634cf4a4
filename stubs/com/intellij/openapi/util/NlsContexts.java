// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.NlsContexts.
package com.intellij.openapi.util;

public interface NlsContexts {
  @interface Label {}
}
