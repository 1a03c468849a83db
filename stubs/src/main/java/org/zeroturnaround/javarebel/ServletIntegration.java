// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;
import java.util.TreeSet;

import org.zeroturnaround.javarebel.util.JrWrapperServletContext;

/**
 * Logs the servlet contexts registered with it and answers their resources from the mapped folders: the
 * setting rebel.stub.web maps a folder onto the webapp's root, rebel.stub.classes one onto
 * /WEB-INF/classes. A path is replaced when the mapped file exists.
 */
public class ServletIntegration {
  private static final Logger log = LoggerFactory.getLogger("host-servlet");

  /** A context that wraps another stands for the one it wraps. */
  static Object unwrap(Object context) {
    return context instanceof JrWrapperServletContext ? ((JrWrapperServletContext) context).jrGetServletContext() : context;
  }

  public void registerServletContext(RebelServletContext context) {
    log.info("Registered servlet context {}", unwrap(context));
  }

  public void unregisterServletContext(RebelServletContext context) {
    log.info("Unregistered servlet context {}", unwrap(context));
  }

  public void registerAdditionalWebResources(RebelServletContext context, URL url) {
    log.info("Additional web resources for " + unwrap(context) + ": {}", url);
  }

  public void registerAdditionalWebResources(RebelServletContext context, URL url, boolean available) {
    log.info("Additional web resources for " + unwrap(context) + " (available " + available + "): {}", url);
  }

  public void disableResourcePathsAssumption() {
    log.info("Resource paths assumption disabled");
  }

  /** The mapped file for the path, or null when no mapped file exists there. */
  private static File mappedFile(String path) {
    if (path == null) {
      return null;
    }
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    File classes = Integration.mappedClassesDir();
    String web = ConfigurationFactory.getInstance().getString("rebel.stub.web");
    File file = null;
    if (classes != null && (path.equals("/WEB-INF/classes") || path.startsWith("/WEB-INF/classes/"))) {
      file = new File(classes, path.substring("/WEB-INF/classes".length()));
    } else if (web != null) {
      file = new File(web, path);
    }
    return file != null && file.exists() ? file : null;
  }

  public boolean isResourceReplaced(RebelServletContext context, String path) {
    return mappedFile(path) != null;
  }

  public URL getResource(RebelServletContext context, String path) throws MalformedURLException {
    File file = mappedFile(path);
    return file == null ? null : file.toURI().toURL();
  }

  public InputStream getResourceAsStream(RebelServletContext context, String path) {
    File file = mappedFile(path);
    try {
      return file == null || file.isDirectory() ? null : new FileInputStream(file);
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  public Set getResourcePaths(RebelServletContext context, String path) {
    File dir = mappedFile(path);
    if (dir == null || !dir.isDirectory()) {
      return null;
    }
    String prefix = path.endsWith("/") ? path : path + "/";
    Set<String> result = new TreeSet<String>();
    for (File child : dir.listFiles()) {
      result.add(prefix + child.getName() + (child.isDirectory() ? "/" : ""));
    }
    return result;
  }

  public String getRealPath(RebelServletContext context, String path) {
    File file = mappedFile(path);
    return file == null ? null : file.getAbsolutePath();
  }

  /** The mapped real path where one exists, else the context's own. */
  public String getTransparentRealPath(RebelServletContext context, String path) {
    String result = isResourceReplaced(context, path) ? getRealPath(context, path) : context.getRealPath(path);
    log.info("getTransparentRealPath(" + path + "): {}", result);
    return result;
  }
}
