/*
 * Watches class directories of one web application and reloads its web configuration when any of
 * them changes. The constructor registers the loader's rebel source directories and its file-based
 * root resources, each as a canonical path with one watcher. start binds a request listener that
 * checks every watcher on each raw request and, if any changed, calls
 * contextConfig.reloadWebConfig. During that call a shared monitor marks the reload as active, and
 * a thread-local set tells isDirty and getReloadedRebelWebInfClassesUrls which roots changed. stop
 * unbinds the listener and drops all watchers.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Rescans web config XMLs when changes happen.
 */
public class WebConfigReloader {

  private static final Logger log = LoggerFactory.getLogger(CatalinaPlugin.LOGGER_PRODUCT_PREFIX);

  /**
   * The key is static, so isReloadInProgress reports a reload running in any instance, not only
   * this one.
   */
  private static final String MONITOR_KEY = "WebConfigReloader.monitor";

  private final RebelServletContext servletContext;

  private final JrContextConfig contextConfig;

  /**
   * Keyed by canonical directory, so one directory reached through different paths gets a single
   * watcher.
   */
  private final Map<File, Watcher> watchers = Collections.synchronizedMap(new HashMap<File, Watcher>());

  /**
   * Holds the changed roots only while triggerWebConfigReload runs, and only on the thread that
   * runs it; other threads see null.
   */
  private final ThreadLocal<Set<File>> dirtyFolders = new ThreadLocal<Set<File>>();

  private final RequestListener listener = new RequestListenerAdapter(0) {
    @Override
    public boolean rawRequest(Object context, Object request, Object response) throws Exception {
      Set<File> dirtyRoots = new HashSet<File>();
      StopWatch sw = log.createStopWatch("WebConfigReloader.check");
      try {
        // Iterating a synchronizedMap requires holding its lock by hand, otherwise a concurrent
        // registerDir put could break the iteration.
        synchronized (watchers) {
          for (Map.Entry<File, Watcher> e : watchers.entrySet()) {
            if (e.getValue().hasChanged()) {
              dirtyRoots.add(e.getKey());
            }
          }
        }
      } finally {
        sw.stop();
      }
      // The reload runs after the lock is released, so registerDir calls made during the reload do
      // not block on the watchers map.
      if (!dirtyRoots.isEmpty()) {
        triggerWebConfigReload(dirtyRoots);
      }
      return false;
    }
  };

  /**
   * Stays null until start binds the listener; the null check there makes a second start call do
   * nothing.
   */
  private RequestListener boundRequestListener = null;

  public WebConfigReloader(RebelServletContext servletContext, JrContextConfig contextConfig, ClassLoader cl) throws IOException {
    this.servletContext = servletContext;
    this.contextConfig = contextConfig;
    // A null result from getRebelSources is tolerated and simply skipped.
    RebelSource[] rs = IntegrationFactory.getInstance().getRebelSources(cl);
    if (rs != null) {
      for (RebelSource r : rs) {
        registerDir(r.getDir());
      }
    }
    // Only file URLs among the loader's root resources are registered; other URL kinds, such as
    // jar entries, are ignored.
    Enumeration<URL> roots = cl.getResources("/");
    while (roots.hasMoreElements()) {
      URL url = roots.nextElement();
      if (ResourceUtils.isFileURL(url)) {
        registerDir(ResourceUtils.getFile(url));
      }
    }
  }

  public void start() {
    if (CatalinaPlugin.CLASSPATH_SCANNING_ENABLED && boundRequestListener == null) {
      // The listener is wrapped by bindContextClassLoader before registration, and that wrapped
      // instance is what stop later removes.
      boundRequestListener = RequestListenerUtil.bindContextClassLoader(listener);

      RequestIntegrationFactory.getInstance().addRequestListener(servletContext, boundRequestListener);
    }
  }

  public void stop() {
    RequestIntegrationFactory.getInstance().removeRequestListener(servletContext, boundRequestListener);

    watchers.clear();
    // Only the calling thread's dirty set is cleared, because the set is thread-local.
    clearDirtyFolders();
  }

  public void registerDir(File dir) {
    if (dir == null) {
      return;
    }

    File f;
    try {
      // Non-directories and directories already watched are skipped, so duplicate registrations
      // create no extra watchers.
      f = dir.getCanonicalFile();
      if (f.isDirectory() && !watchers.containsKey(f)) {
        watchers.put(f, DirWatcher.make(f, ClassFilePathFilter.INSTANCE));
      }
    } catch (IOException e) {
      // On a canonicalisation failure the error is logged and the directory is left unwatched; the
      // exception is not rethrown.
      log.error("Registering failed for : {}", dir, e);
    }

  }

  public boolean isReloading() {
    return isReloadInProgress();
  }

  /**
   * @return is web config reload in progress?
   */
  public static boolean isReloadInProgress() {
    return MonitorUtil.isActive(MONITOR_KEY);
  }

  public boolean isDirty(File dir) {
    Set<File> dirtyFiles = dirtyFolders.get();
    // Matching uses File.equals, and the stored roots are canonical, so callers must pass
    // canonical files to get a match.
    return dirtyFiles != null && dirtyFiles.contains(dir);
  }

  public URL[] getReloadedRebelWebInfClassesUrls() throws MalformedURLException {
    URL url = servletContext.getResource("/WEB-INF/classes/");

    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
    // With sources present, only dirty ones are returned: for example 3 sources with 1 dirty give
    // a one-element array, and none dirty give an empty array rather than the fallback.
    if (sources != null && sources.length > 0) {
      List<URL> urls = new ArrayList<URL>(sources.length);
      try {
        for (int i = 0; i < sources.length; i++) {
          File file = sources[i].getDir();
          if (isDirty(file)) {
            urls.add(file.toURI().toURL());
          }
        }
      } catch (MalformedURLException e) {
        log.error("Unable to scan from rebel paths.", e);
        // On a bad URL the result falls back to just the WEB-INF/classes URL, as when no sources
        // exist.
        return new URL[] {url};
      }

      return urls.toArray(new URL[urls.size()]);
    }
    return new URL[] {url};
  }

  private void triggerWebConfigReload(Set<File> dirtyRoots) {
    StopWatch sw = log.createStopWatch("WebConfigReloader.rawRequest");
    // The monitor is entered and the dirty set is stored before the reload, and the finally block
    // undoes both even if reloadWebConfig throws.
    MonitorUtil.enter(MONITOR_KEY);
    dirtyFolders.set(dirtyRoots);
    try {
      log.info("Reloading web configuration with dirty folders for rescan: {}", dirtyRoots);
      contextConfig.reloadWebConfig();
    } finally {
      clearDirtyFolders();
      MonitorUtil.exit(MONITOR_KEY);
      sw.stop();
    }
  }

  private void clearDirtyFolders() {
    // Removing the value, rather than keeping it, leaves no stale set on a pooled thread that
    // serves a later request.
    dirtyFolders.remove();
  }

}
