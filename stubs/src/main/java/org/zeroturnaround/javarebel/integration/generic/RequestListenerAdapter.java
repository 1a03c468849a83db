// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;

/** A request listener that does nothing unless overridden. */
public class RequestListenerAdapter implements RequestListener {

  /** The stand-in calls listeners in the order they were added, whatever their priority. */
  public RequestListenerAdapter(int priority) {
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    return false;
  }

  public void beforeRequest() throws Exception {
  }

  public void requestFinally() throws Exception {
  }
}
