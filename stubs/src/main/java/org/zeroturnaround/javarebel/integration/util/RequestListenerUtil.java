// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerUtil {

  /** Runs the listener with the context class loader that is current now. */
  public static RequestListener bindContextClassLoader(final RequestListener listener) {
    final ClassLoader bound = Thread.currentThread().getContextClassLoader();
    return new RequestListener() {
      private ClassLoader swap(ClassLoader cl) {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cl);
        return previous;
      }

      public boolean rawRequest(Object context, Object request, Object response) throws Exception {
        ClassLoader previous = swap(bound);
        try {
          return listener.rawRequest(context, request, response);
        } finally {
          swap(previous);
        }
      }

      public void beforeRequest() throws Exception {
        ClassLoader previous = swap(bound);
        try {
          listener.beforeRequest();
        } finally {
          swap(previous);
        }
      }

      public void requestFinally() throws Exception {
        ClassLoader previous = swap(bound);
        try {
          listener.requestFinally();
        } finally {
          swap(previous);
        }
      }
    };
  }
}
