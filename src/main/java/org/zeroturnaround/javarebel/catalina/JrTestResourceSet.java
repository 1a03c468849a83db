package org.zeroturnaround.javarebel.catalina;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * The super class that AbstractArchiveResourceSetCBP gives to its renamed copy of Tomcat's
 * AbstractArchiveResourceSet, to find out whether the container's own listWebAppPaths needs the
 * patch. It stands in for the members of AbstractResourceSet that the copy's listWebAppPaths calls,
 * as a resource set mounted at the root of the web application and of the archive.
 */
public abstract class JrTestResourceSet {

  /**
   * Runs the copy's original listWebAppPaths.
   */
  protected abstract Collection doTest(String path) throws Exception;

  /**
   * Fills the copy's archive entries with a sample whose folders have no entries of their own and
   * lists "/a/" through the original listing.
   *
   * @return true when that listing lacks the implied sub-folder "/a/b/"
   */
  public boolean checkPatchNeeded() {
    Map<String, JarEntry> entries = new HashMap<String, JarEntry>();
    entries.put("a/b/c.txt", new JarEntry("a/b/c.txt"));
    entries.put("a/d.txt", new JarEntry("a/d.txt"));
    boolean result;
    try {
      archiveEntriesField().set(this, entries);
      result = !doTest("/a/").contains("/a/b/");
    } catch (Exception e) {
      LoggerFactory.getLogger("Catalina").error("Could not test the archive resource listing", e);
      result = true;
    }
    LoggerFactory.getLogger("Catalina").info("AbstractArchiveResourceSet listing needs the patch: {}", result);
    return result;
  }

  /**
   * The copy's archive entries: "archiveEntries" where Tomcat declares getArchiveEntries, else
   * "jarFileEntries".
   */
  private Field archiveEntriesField() throws NoSuchFieldException {
    Field field;
    try {
      field = getClass().getDeclaredField("archiveEntries");
    } catch (NoSuchFieldException e) {
      field = getClass().getDeclaredField("jarFileEntries");
    }
    field.setAccessible(true);
    return field;
  }

  protected void checkPath(String path) {
    if (path == null || !path.startsWith("/")) {
      throw new IllegalArgumentException(path);
    }
  }

  protected String getWebAppMount() {
    return "";
  }

  protected String getInternalPath() {
    return "";
  }
}
