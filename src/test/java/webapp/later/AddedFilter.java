/*
 * Filter on /probe that writes "filtered " before passing the request on, so while the filter is
 * active every probe answer starts with that prefix.
 */
package webapp.later;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;

@WebFilter("/probe")
public class AddedFilter implements Filter {
  @Override
  public void init(FilterConfig config) {
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
    // Written before chain.doFilter, so the text comes ahead of the servlet's own output.
    resp.getWriter().print("filtered ");
    chain.doFilter(req, resp);
  }

  @Override
  public void destroy() {
  }
}
