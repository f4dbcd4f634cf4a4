// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.NlsSafe.
package com.intellij.openapi.util;

public @interface NlsSafe {}
