// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

import java.util.Set;

public interface RebelServletRegistration {
  Set jrAddMapping(String[] urlPatterns);

  boolean removeMapping(String urlPattern);

  boolean isRemoveSupported();
}
