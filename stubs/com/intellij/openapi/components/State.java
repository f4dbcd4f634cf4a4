// Stand-in for the IntelliJ Platform class com.intellij.openapi.components.State.
package com.intellij.openapi.components;

/**
 * No runtime retention here, so reflection cannot see it, unlike the platform's State.
 */
public @interface State {
  String name();

  Storage[] storages() default {};
}
