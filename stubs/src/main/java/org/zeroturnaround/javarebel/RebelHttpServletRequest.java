// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

/** Added by the agent to every class that implements javax.servlet.http.HttpServletRequest itself. */
public interface RebelHttpServletRequest {
  String getRequestURI();

  String getQueryString();
}
