// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.Disposer.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import java.util.*;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> kids = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> parents = new IdentityHashMap<>();
  private static final Set<Disposable> disposed = Collections.newSetFromMap(new WeakHashMap<>());

  public static Disposable newDisposable() { return () -> {}; }

  /**
   * A parent that is already disposed is accepted here, while the platform refuses such a
   * registration.
   */
  public static synchronized void register(Disposable parent, Disposable child) {
    kids.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
    parents.put(child, parent);
  }

  public static synchronized boolean isDisposed(Disposable d) { return disposed.contains(d); }

  public static void dispose(Disposable d) {
    List<Disposable> list;
    synchronized (Disposer.class) {
      if (!disposed.add(d)) return;
      list = kids.remove(d);
      List<Disposable> siblings = kids.get(parents.remove(d));
      if (siblings != null) siblings.removeIf(x -> x == d);
    }
    if (list != null) for (int i = list.size() - 1; i >= 0; i--) dispose(list.get(i));
    d.dispose();
  }
}
