// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.integration.util;

import java.net.URL;

public class ResourceUtil {
  public static URL[] concat(URL[] first, URL[] second) {
    URL[] result = new URL[first.length + second.length];
    System.arraycopy(first, 0, result, 0, first.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }
}
