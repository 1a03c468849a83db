package org.zeroturnaround.javarebel.integration.catalina.util;

/**
 * Path normalization for the alias-only resource lookups that ApplicationContextCBP compiles into
 * ApplicationContext.
 */
public class RequestUtil {

  /**
   * Gives the path a leading '/', reads '\' as '/', collapses "//" and "/./" and resolves
   * "/x/../". For example "a\\b/./c/../d" becomes "/a/b/d".
   *
   * @return the normalized path, or null for a null path or one whose ".." climbs above the root
   */
  public static String normalize(String path) {
    if (path == null) {
      return null;
    }
    String normalized = path.replace('\\', '/');
    if (!normalized.startsWith("/")) {
      normalized = "/" + normalized;
    }
    if (normalized.endsWith("/.") || normalized.endsWith("/..")) {
      normalized = normalized + "/";
    }
    int index;
    while ((index = normalized.indexOf("//")) >= 0) {
      normalized = normalized.substring(0, index) + normalized.substring(index + 1);
    }
    while ((index = normalized.indexOf("/./")) >= 0) {
      normalized = normalized.substring(0, index) + normalized.substring(index + 2);
    }
    while ((index = normalized.indexOf("/../")) >= 0) {
      if (index == 0) {
        return null;
      }
      int parent = normalized.lastIndexOf('/', index - 1);
      normalized = normalized.substring(0, parent) + normalized.substring(index + 3);
    }
    return normalized;
  }
}
