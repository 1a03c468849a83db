/*
 * Servlet on /added that answers "added servlet". The integration test adds its class to the
 * mapped folder after start.
 */
package webapp.later;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/added")
public class Added extends HttpServlet {
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    resp.getWriter().print("added servlet");
  }
}
