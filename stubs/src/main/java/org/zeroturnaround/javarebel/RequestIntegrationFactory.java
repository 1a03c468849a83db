// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

public class RequestIntegrationFactory {
  private static final RequestIntegration INSTANCE = new RequestIntegration();

  public static RequestIntegration getInstance() {
    return INSTANCE;
  }
}
