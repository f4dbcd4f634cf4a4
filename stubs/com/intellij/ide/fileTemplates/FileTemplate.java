// Stand-in for the IntelliJ Platform class com.intellij.ide.fileTemplates.FileTemplate.
package com.intellij.ide.fileTemplates;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileTemplate {
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)}");
  private final String text;

  FileTemplate(String text) { this.text = text; }

  public String getText(Map<String, ?> attributes) throws IOException {
    // Only plain ${name} substitution is done here, and unknown names stay as written; Velocity
    // directives such as #if or #set pass through untouched.
    return VARIABLE.matcher(text).replaceAll(m -> Matcher.quoteReplacement(String.valueOf(attributes.containsKey(m.group(1)) ? attributes.get(m.group(1)) : m.group())));
  }

  @SuppressWarnings("unchecked")
  public String getText(Properties attributes) throws IOException { return getText((Map<String, ?>)(Map<?, ?>)attributes); }
}
