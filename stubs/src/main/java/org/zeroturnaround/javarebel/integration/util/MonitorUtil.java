// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/** Per-thread sections by key: a key is active between enter and the matching exit. */
public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> DEPTH = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String key) {
    Integer depth = DEPTH.get().get(key);
    DEPTH.get().put(key, depth == null ? 1 : depth + 1);
    ServletAddingUtil.sectionEntered();
  }

  public static void exit(String key) {
    Integer depth = DEPTH.get().get(key);
    if (depth == null || depth <= 1) {
      DEPTH.get().remove(key);
    } else {
      DEPTH.get().put(key, depth - 1);
    }
  }

  public static boolean isActive(String key) {
    return DEPTH.get().containsKey(key);
  }
}
