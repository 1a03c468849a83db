// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

import java.net.MalformedURLException;
import java.net.URL;

/** Added by the agent to every class that implements javax.servlet.ServletContext itself. */
public interface RebelServletContext {
  URL getResource(String path) throws MalformedURLException;

  String getRealPath(String path);
}
