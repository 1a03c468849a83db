// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Request listeners per servlet context, and the hooks that call them. */
public class RequestIntegration {
  private static final Logger log = LoggerFactory.getLogger("host-request");

  private final Map<Object, List<RequestListener>> listeners = new IdentityHashMap<Object, List<RequestListener>>();

  public synchronized void addRequestListener(RebelServletContext context, RequestListener listener) {
    Object key = ServletIntegration.unwrap(context);
    List<RequestListener> list = listeners.get(key);
    if (list == null) {
      listeners.put(key, list = new ArrayList<RequestListener>());
    }
    list.add(listener);
  }

  public synchronized void removeRequestListener(RebelServletContext context, RequestListener listener) {
    List<RequestListener> list = listeners.get(ServletIntegration.unwrap(context));
    if (list != null) {
      list.remove(listener);
    }
  }

  private synchronized List<RequestListener> listenersOf(Object context) {
    List<RequestListener> list = listeners.get(ServletIntegration.unwrap(context));
    return list == null ? new ArrayList<RequestListener>() : new ArrayList<RequestListener>(list);
  }

  /** @return true when a listener handled the request */
  public boolean fireRawRequest(RebelServletContext context, Object request, Object response) {
    for (RequestListener listener : listenersOf(context)) {
      try {
        if (listener.rawRequest(ServletIntegration.unwrap(context), request, response)) {
          return true;
        }
      } catch (Exception e) {
        log.error("Raw request listener failed", e);
      }
    }
    return false;
  }

  public void fireBeforeRequest(RebelServletContext context) {
    for (RequestListener listener : listenersOf(context)) {
      try {
        listener.beforeRequest();
      } catch (Exception e) {
        log.error("Before-request listener failed", e);
      }
    }
  }

  public void fireRequestFinally(RebelServletContext context) {
    for (RequestListener listener : listenersOf(context)) {
      try {
        listener.requestFinally();
      } catch (Exception e) {
        log.error("Request-finally listener failed", e);
      }
    }
  }
}
