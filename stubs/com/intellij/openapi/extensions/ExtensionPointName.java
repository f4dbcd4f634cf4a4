// Stand-in for the IntelliJ Platform class com.intellij.openapi.extensions.ExtensionPointName.
package com.intellij.openapi.extensions;

import com.intellij.ide.plugins.PluginManagerCore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExtensionPointName<T> {
  private static final Map<String, List<?>> created = new HashMap<>();
  private final String name;

  public ExtensionPointName(String name) { this.name = name; }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    synchronized (created) {
      List<?> list = created.get(name);
      // Cached for good here, while the platform refreshes the list when dynamic plugins load or
      // unload.
      if (list == null) {
        created.put(name, list = PluginManagerCore.getExtensions(name).stream()
          .map(e -> PluginManagerCore.instantiate(e.getAttribute("implementation"), null)).toList());
      }
      return (List<T>)list;
    }
  }
}
