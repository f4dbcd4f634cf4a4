// Stand-in for the IntelliJ Platform class com.intellij.openapi.components.Service.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Service {
  Level[] value() default {};

  enum Level {PROJECT}
}
