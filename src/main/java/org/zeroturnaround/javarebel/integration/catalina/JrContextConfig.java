package org.zeroturnaround.javarebel.integration.catalina;

/**
 * Implemented by ContextConfig (see ContextConfigCBP); WebConfigReloader calls it when watched
 * class folders change.
 */
public interface JrContextConfig {

  /**
   * Rescans the annotations and adds the servlets and filters that are new.
   */
  void reloadWebConfig();
}
