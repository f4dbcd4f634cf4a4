// Stand-in for the IntelliJ Platform class com.intellij.openapi.components.Storage.
package com.intellij.openapi.components;

/**
 * No runtime retention here, so reflection cannot see it, unlike the platform's Storage.
 */
public @interface Storage { String value() default ""; }
