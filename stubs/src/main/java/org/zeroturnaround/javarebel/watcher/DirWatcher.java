// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

/** Watches the names and modification times of the filtered files under a folder. */
public class DirWatcher implements Watcher {
  private final File dir;
  private final FileFilter filter;
  private Map<String, Long> lastLook;

  private DirWatcher(File dir, FileFilter filter) {
    this.dir = dir;
    this.filter = filter;
    this.lastLook = look();
  }

  public static Watcher make(File dir, FileFilter filter) {
    return new DirWatcher(dir, filter);
  }

  private Map<String, Long> look() {
    Map<String, Long> files = new HashMap<String, Long>();
    look(dir, files);
    return files;
  }

  private void look(File folder, Map<String, Long> files) {
    File[] children = folder.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (child.isDirectory()) {
        look(child, files);
      } else if (filter.accept(child)) {
        files.put(child.getPath(), child.lastModified());
      }
    }
  }

  public synchronized boolean hasChanged() {
    Map<String, Long> now = look();
    boolean changed = !now.equals(lastLook);
    lastLook = now;
    return changed;
  }
}
