// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

/** Added by the agent to every class that implements javax.servlet.http.HttpServletResponse itself. */
public interface RebelHttpServletResponse {
  void setStatus(int status);

  void setHeader(String name, String value);

  String encodeRedirectURL(String url);
}
