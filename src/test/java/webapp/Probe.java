/*
 * Test servlet that reports, as plain text, what the servlet context returns for a path or
 * attribute. Tests use it to see how the host integration changes resource lookup, attributes and
 * request hooks.
 */
package webapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers what the servlet context says: op=res (default), open, attr, hooks or throw; p names the path or attribute. */
@WebServlet("/probe")
public class Probe extends HttpServlet {
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // String.valueOf turns a missing op into "null", so the equals calls below cannot throw and
    // the request falls through to the res branch.
    String op = String.valueOf(req.getParameter("op"));
    String p = req.getParameter("p");
    ServletContext sc = getServletContext();
    PrintWriter w = resp.getWriter();
    if (op.equals("throw")) {
      // Lets tests observe how the container and the request hooks behave when a servlet fails.
      throw new ServletException("thrown by the test servlet");
    } else if (op.equals("hooks")) {
      // Reading the events also clears them.
      w.print(Hooks.take());
    } else if (op.equals("open")) {
      // Prints only the first line of the resource opened through its URL.
      w.print(new BufferedReader(new InputStreamReader(sc.getResource(p).openStream())).readLine());
    } else if (op.equals("attr")) {
      w.print(sc.getAttribute(p));
    } else {
      // Default branch prints four lines, e.g. "resource=...", "stream=first line or null",
      // "paths=[...] or null", "real=...".
      InputStream in = sc.getResourceAsStream(p);
      Set<String> paths = sc.getResourcePaths(p);
      w.println("resource=" + sc.getResource(p));
      w.println("stream=" + (in == null ? null : new BufferedReader(new InputStreamReader(in)).readLine()));
      // Copying into a TreeSet sorts the paths, so the output does not depend on the container's
      // set order.
      w.println("paths=" + (paths == null ? null : new TreeSet<String>(paths)));
      w.print("real=" + sc.getRealPath(p));
    }
  }
}
