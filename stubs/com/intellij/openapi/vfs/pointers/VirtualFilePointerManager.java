// Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.pointers.VirtualFilePointerManager.
package com.intellij.openapi.vfs.pointers;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.*;

public final class VirtualFilePointerManager {
  private static final VirtualFilePointerManager instance = new VirtualFilePointerManager();
  private final Set<VirtualFilePointer> alive = Collections.newSetFromMap(new IdentityHashMap<>());

  public static VirtualFilePointerManager getInstance() { return instance; }

  public VirtualFilePointer create(String url, Disposable parent, VirtualFilePointerListener listener) {
    VirtualFilePointer pointer = new VirtualFilePointer(url, listener);
    synchronized (alive) { alive.add(pointer); }
    Disposer.register(parent, () -> {
      synchronized (alive) { alive.remove(pointer); }
    });
    return pointer;
  }

  public VirtualFilePointer create(VirtualFile file, Disposable parent, VirtualFilePointerListener listener) {
    return create(file.getUrl(), parent, listener);
  }

  public VirtualFilePointer duplicate(VirtualFilePointer pointer, Disposable parent, VirtualFilePointerListener listener) {
    return create(pointer.getUrl(), parent, listener);
  }

  /**
   * Validity is rechecked only when a refresh calls this, not as file events arrive as in the
   * platform. Each listener gets only validityChanged, never beforeValidityChanged.
   */
  public void refresh() {
    Map<VirtualFilePointerListener, List<VirtualFilePointer>> changed = new LinkedHashMap<>();
    synchronized (alive) {
      for (VirtualFilePointer p : alive) {
        if (p.valid != (p.valid = p.isValid()) && p.listener != null) changed.computeIfAbsent(p.listener, l -> new ArrayList<>()).add(p);
      }
    }
    changed.forEach((l, list) -> l.validityChanged(list.toArray(new VirtualFilePointer[0])));
  }
}
