// Stand-in for the IntelliJ Platform class com.intellij.openapi.project.Project.
package com.intellij.openapi.project;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import java.nio.file.Path;
import java.util.*;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public final class Project extends UserDataHolderBase implements Disposable {
  private final Path dir;
  private final Map<Class<?>, Object> services = new LinkedHashMap<>();

  Project(Path dir) { this.dir = dir.toAbsolutePath().normalize(); }

  @SuppressWarnings("unchecked")
  public synchronized <T> T getService(Class<T> c) {
    if (services.containsKey(c)) return (T)services.get(c);
    String impl = c.isAnnotationPresent(Service.class) ? c.getName() : null;
    for (Element e : PluginManagerCore.getExtensions("com.intellij.projectService")) {
      String key = e.getAttribute("serviceInterface");
      if ((key.isEmpty() ? e.getAttribute("serviceImplementation") : key).equals(c.getName())) impl = e.getAttribute("serviceImplementation");
    }
    Object service = impl == null ? null : PluginManagerCore.instantiate(impl, this);
    services.put(c, service);
    if (service instanceof Disposable d) Disposer.register(this, d);
    return (T)service;
  }

  synchronized List<Object> getServices() { return new ArrayList<>(services.values()); }

  /**
   * Always null here, while the platform returns the registered component.
   */
  public <T> @Nullable T getComponent(Class<T> c) { return null; }

  public boolean isDisposed() { return Disposer.isDisposed(this); }

  /**
   * Fixed to false, so no project here ever acts as the platform's default project.
   */
  public boolean isDefault() { return false; }

  public String getBasePath() { return dir.toString().replace('\\', '/'); }

  public String getName() { return dir.getFileName().toString(); }

  @Override
  public void dispose() {}
}
