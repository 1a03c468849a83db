// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.watcher;

public interface Watcher {
  /** @return whether the watched files changed since the last look */
  boolean hasChanged();
}
