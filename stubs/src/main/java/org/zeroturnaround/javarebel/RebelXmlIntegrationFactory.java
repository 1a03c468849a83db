// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

import java.net.URL;

/** Answers the mapped class folder (rebel.stub.classes) for a webapp's /WEB-INF/classes/ URL. */
public class RebelXmlIntegrationFactory {
  private static final RebelXmlIntegrationFactory INSTANCE = new RebelXmlIntegrationFactory();

  public static RebelXmlIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public RebelSource[] getRebelClassPathSources(URL url) {
    if (url == null || !url.toString().endsWith("/WEB-INF/classes/")) {
      return null;
    }
    return IntegrationFactory.getInstance().getRebelSources(null);
  }
}
