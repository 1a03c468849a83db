// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.util;

/** A servlet context that stands for another one: the host works with the one it returns. */
public interface JrWrapperServletContext {
  Object jrGetServletContext();
}
