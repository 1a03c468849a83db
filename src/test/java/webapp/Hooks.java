/*
 * When the webapp's context starts, a request listener is registered with the host. That listener
 * appends each hook it sees to a static list, which Probe's op=hooks returns and clears, so tests
 * can check the order of the hook calls.
 */
package webapp;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;

/** Registers a request listener with the host that records the hooks; it handles /handled itself. */
@WebListener
public class Hooks implements ServletContextListener {
  /**
   * The list is static and is only touched through the synchronized take and add, because requests
   * record into it from many threads.
   */
  private static final List<String> EVENTS = new ArrayList<String>();

  /**
   * Returns the list's toString form, e.g. "[raw /app/probe, before, finally]", then empties the
   * list so the next read holds only newer events.
   */
  static synchronized String take() {
    String events = EVENTS.toString();
    EVENTS.clear();
    return events;
  }

  private static synchronized void add(String event) {
    EVENTS.add(event);
  }

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    // The cast only works because the host agent adds RebelServletContext to each class that
    // implements ServletContext itself.
    RequestIntegrationFactory.getInstance().addRequestListener((RebelServletContext) sce.getServletContext(), new RequestListenerAdapter(0) {
      @Override
      public boolean rawRequest(Object context, Object request, Object response) throws Exception {
        String uri = ((HttpServletRequest) request).getRequestURI();
        add("raw " + uri);
        // Returning true makes fireRawRequest stop at this listener and report the request as
        // handled.
        if (uri.endsWith("/handled")) {
          ((HttpServletResponse) response).getWriter().print("handled by listener");
          return true;
        }
        // Returning false lets the remaining listeners and then the servlet see the request.
        return false;
      }

      @Override
      public void beforeRequest() {
        add("before");
      }

      @Override
      public void requestFinally() {
        add("finally");
      }
    });
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
  }
}
