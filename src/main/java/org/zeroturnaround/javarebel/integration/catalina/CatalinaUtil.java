/*
 * Works out which directories a web application's classes are loaded from. It looks up the
 * context's /WEB-INF/classes/ resource and asks the rebel XML integration for class path sources
 * mapped to it. Each source directory becomes a file URL. When there are no sources, or URL
 * conversion fails, it falls back to the single /WEB-INF/classes/ URL.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public class CatalinaUtil {

  private static final Logger log = LoggerFactory.getLogger(CatalinaPlugin.LOGGER_PRODUCT_PREFIX);

  public static URL[] getRebelWebInfClassesUrls(RebelServletContext context) throws MalformedURLException {
    URL url = context.getResource("/WEB-INF/classes/");
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
    if (sources != null && sources.length > 0) {
      URL[] urls = new URL[sources.length];
      try {
        for (int i = 0; i < sources.length; i++) {
          File file = sources[i].getDir();
          urls[i] = file.toURI().toURL();
        }
        return urls;
      } catch (MalformedURLException e) {
        log.error("Unable to scan from rebel paths.", e);
        // The partly filled array is dropped, so a conversion failure on any source gives the
        // plain /WEB-INF/classes/ result instead of a mix.
        return new URL[] { url };
      }
    }
    return new URL[] { url };
  }
}
