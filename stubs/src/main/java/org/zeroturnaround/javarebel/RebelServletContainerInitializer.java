// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

import java.util.Set;

/** A webapp's ServletContainerInitializer may implement it to hear of web-config reloads. */
public interface RebelServletContainerInitializer {
  void onReload(Set classes, RebelServletContext servletContext);
}
