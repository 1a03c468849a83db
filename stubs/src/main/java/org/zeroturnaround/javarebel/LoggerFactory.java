// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final Logger HOST = new Logger("host");

  public static Logger getInstance() {
    return HOST;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
