// Stand-in for the IntelliJ Platform class com.intellij.ide.plugins.PluginManagerCore.
package com.intellij.ide.plugins;

import com.intellij.openapi.project.Project;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PluginManagerCore {
  private static final ClassLoader loader = PluginManagerCore.class.getClassLoader();
  private static Map<String, List<Element>> extensions;

  public static synchronized List<Element> getExtensions(String qualifiedName) {
    if (extensions == null) {
      extensions = new HashMap<>();
      try {
        for (URL url : Collections.list(loader.getResources("META-INF/plugin.xml"))) {
          // This parser is not XInclude-aware, so xi:include parts of a descriptor are skipped,
          // though the platform merges them.
          NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()).getElementsByTagName("extensions");
          for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element)all.item(i);
            for (Node x = e.getFirstChild(); x != null; x = x.getNextSibling()) {
              if (x instanceof Element ext) extensions.computeIfAbsent(e.getAttribute("defaultExtensionNs") + "." + ext.getTagName(), k -> new ArrayList<>()).add(ext);
            }
          }
        }
      }
      catch (Exception e) { throw new IllegalStateException(e); }
    }
    return extensions.getOrDefault(qualifiedName, List.of());
  }

  public static Object instantiate(String className, Project project) {
    try {
      for (Constructor<?> k : Class.forName(className, true, loader).getDeclaredConstructors()) {
        Class<?>[] types = k.getParameterTypes();
        if (types.length == 0 || types.length == 1 && types[0] == Project.class) {
          k.setAccessible(true);
          return types.length == 0 ? k.newInstance() : k.newInstance(project);
        }
      }
      throw new IllegalStateException("No suitable constructor: " + className);
    }
    catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
  }
}
