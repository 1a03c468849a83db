// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

public interface RequestListener {
  /** @return true when the listener handled the request, which then ends there */
  boolean rawRequest(Object context, Object request, Object response) throws Exception;

  void beforeRequest() throws Exception;

  void requestFinally() throws Exception;
}
