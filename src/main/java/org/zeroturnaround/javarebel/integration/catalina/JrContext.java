package org.zeroturnaround.javarebel.integration.catalina;

/**
 * Implemented by StandardContext (see StandardContextCBP) so that ContextConfig can configure a
 * filter added after start.
 */
public interface JrContext {

  /**
   * @param filterDef the filter definition of this Catalina version
   */
  void configureFilter(Object filterDef);
}
