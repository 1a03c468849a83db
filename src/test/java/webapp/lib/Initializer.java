package webapp.lib;

import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;

/** Counts the web-config reloads in the context attribute "reloads". */
public class Initializer implements ServletContainerInitializer, RebelServletContainerInitializer {
  private int reloads;

  /** Adds a servlet at run time, as webapps do through the servlet registration API. */
  @Override
  public void onStartup(Set<Class<?>> classes, ServletContext ctx) {
    ctx.addServlet("dynamic", "webapp.Probe").addMapping("/dynamic");
  }

  @Override
  public void onReload(Set classes, RebelServletContext ctx) {
    ((ServletContext) ctx).setAttribute("reloads", ++reloads);
  }
}
