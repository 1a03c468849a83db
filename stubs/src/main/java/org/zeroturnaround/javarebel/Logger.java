// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

/**
 * Prints to standard error with the logger's name. Trace and debug lines are printed only when the
 * setting rebel.stub.log is "debug" (debug) or "trace" (both).
 */
public class Logger {
  private final String name;

  Logger(String name) {
    this.name = name;
  }

  private static boolean enabled(String level) {
    String wanted = System.getProperty("rebel.stub.log", "");
    return "trace".equals(wanted) || ("debug".equals(level) && "debug".equals(wanted));
  }

  private void print(String level, String message, Throwable t) {
    StringBuilder line = new StringBuilder("[host-stub] ").append(level).append(' ').append(name).append(": ").append(message);
    if (t != null) {
      line.append(" (").append(t).append(')');
    }
    synchronized (System.err) {
      System.err.println(line);
      if (t != null) {
        t.printStackTrace();
      }
    }
  }

  private static String format(String message, Object arg) {
    int i = message.indexOf("{}");
    return i < 0 ? message : message.substring(0, i) + arg + message.substring(i + 2);
  }

  public Logger productPrefix(String prefix) {
    return new Logger(prefix);
  }

  public void log(String message) {
    print("INFO", message, null);
  }

  public void info(String message) {
    print("INFO", message, null);
  }

  public void info(String message, Object arg) {
    print("INFO", format(message, arg), null);
  }

  public void warn(String message) {
    print("WARN", message, null);
  }

  public void warnEcho(String message) {
    print("WARN", message, null);
  }

  public void error(Throwable t) {
    print("ERROR", String.valueOf(t.getMessage()), t);
  }

  public void error(String message, Throwable t) {
    print("ERROR", message, t);
  }

  public void error(String message, Object arg, Throwable t) {
    print("ERROR", format(message, arg), t);
  }

  public void errorEcho(String message, Throwable t) {
    print("ERROR", message, t);
  }

  public void debug(String message) {
    if (enabled("debug")) {
      print("DEBUG", message, null);
    }
  }

  public void trace(String message) {
    if (enabled("trace")) {
      print("TRACE", message, null);
    }
  }

  public void trace(String message, Object arg) {
    if (enabled("trace")) {
      print("TRACE", format(message, arg), null);
    }
  }

  public StopWatch createStopWatch(String operation) {
    return new StopWatch(this, operation);
  }
}
