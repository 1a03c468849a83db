// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.integration.util;

/**
 * A per-thread window between markPotentialRedirect and exitPotentialRedirect. A request should be
 * redirected when a MonitorUtil section (a web-config reload) was entered inside the window.
 */
public class ServletAddingUtil {
  private static final ThreadLocal<Boolean> WINDOW = new ThreadLocal<Boolean>();

  public static void markPotentialRedirect() {
    WINDOW.set(Boolean.FALSE);
  }

  public static void exitPotentialRedirect() {
    WINDOW.remove();
  }

  static void sectionEntered() {
    if (WINDOW.get() != null) {
      WINDOW.set(Boolean.TRUE);
    }
  }

  public static boolean shouldRedirect() {
    return Boolean.TRUE.equals(WINDOW.get());
  }
}
