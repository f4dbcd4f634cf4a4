// Stand-in for the IntelliJ Platform class com.intellij.ui.UiInterceptors.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

public final class UiInterceptors {
  private static final List<UiInterceptor<?>> interceptors = new ArrayList<>();

  public static synchronized void register(UiInterceptor<?> interceptor) { interceptors.add(interceptor); }

  public static boolean tryIntercept(Object component) {
    UiInterceptor<?> found = null;
    synchronized (UiInterceptors.class) {
      for (UiInterceptor<?> i : interceptors) {
        if (i.componentClass.isInstance(component)) {
          interceptors.remove(found = i);
          break;
        }
      }
    }
    if (found == null) return false;
    found.intercept(component);
    return true;
  }

  public abstract static class UiInterceptor<C> {
    private final Class<C> componentClass;

    public UiInterceptor(Class<C> componentClass) { this.componentClass = componentClass; }

    private void intercept(Object component) { doIntercept(componentClass.cast(component)); }

    protected abstract void doIntercept(C component);
  }
}
