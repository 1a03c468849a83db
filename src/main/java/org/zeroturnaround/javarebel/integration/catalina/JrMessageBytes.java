package org.zeroturnaround.javarebel.integration.catalina;

/**
 * Implemented by MessageBytes (see MessageBytesCBP): drops the cached string value.
 */
public interface JrMessageBytes {

  void jrReset();
}
