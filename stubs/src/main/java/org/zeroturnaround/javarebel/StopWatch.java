// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

/** Traces how long an operation took. */
public class StopWatch {
  private final Logger logger;
  private final String operation;
  private final long start = System.nanoTime();

  StopWatch(Logger logger, String operation) {
    this.logger = logger;
    this.operation = operation;
  }

  public void stop() {
    logger.trace(operation + " took {} ms", (System.nanoTime() - start) / 1000000);
  }
}
