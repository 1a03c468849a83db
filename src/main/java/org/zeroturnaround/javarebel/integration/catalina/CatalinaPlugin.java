/*
 * Hooks the Catalina servlet container by registering, at preinit, one class processor per
 * container class name (or per group of alternative class names) with the integration layer, all
 * tied to this plugin's own class loader. The plugin reports itself applicable only when the
 * ApplicationContext class resource is found. Two configuration flags are read once when the class
 * loads and exposed as constants, and WebConfigReloader reads the scanning flag. The HostConfig
 * processor is the only conditional registration and depends on a separate setting read at preinit
 * time.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.catalina.cbp.AbstractArchiveResourceSetCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.ApplicationContextCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.ApplicationContextFacadeCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.ApplicationServletRegistrationCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.BaseDirContextCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.CacheCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.CachedResourceCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.ConnectorCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.ContextConfigCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.CoyoteAdapterCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.FileResourceCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.HostConfigCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.MapperCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.MessageBytesCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.RequestCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.ServletRegistrationImplCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.StandardContextCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.StandardContextValveCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.StandardHostValveCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.StandardRootCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.WebXmlCBP;
import org.zeroturnaround.javarebel.integration.catalina.cbp.WebappLoaderCBP;

/**
 * Integrates to Servlet Context.
 */
public class CatalinaPlugin implements Plugin {

  /**
   * Logger name shared by the Catalina integration classes; WebConfigReloader builds its logger
   * from it.
   */
  public static final String LOGGER_PRODUCT_PREFIX = "Catalina";

  /**
   * Fixed for the life of the loaded class; WebConfigReloader.start skips binding its request
   * listener when this is false.
   */
  public static final boolean CLASSPATH_SCANNING_ENABLED;

  /**
   * Read once during class initialisation from the "rebel.enable_test_hacks" setting, so later
   * configuration changes are not seen.
   */
  public static final boolean TEST_HACKS_ENABLED;

  /**
   * Defaults to true, so classpath scanning stays on unless "rebel.catalina.scan" is explicitly
   * set to false.
   */
  private static boolean isClasspathScanningEnabled() {
    return ConfigurationFactory.getInstance().getBoolean("rebel.catalina.scan", true);
  }

  static {
    // The static block runs once per loading of this class, so both flags keep the values they had
    // at that moment.
    CLASSPATH_SCANNING_ENABLED = isClasspathScanningEnabled();

    TEST_HACKS_ENABLED = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
  }

  @Override
  public void preinit() {
    // Every registration below passes this same loader, the one that loaded the plugin.
    ClassLoader cl = getClass().getClassLoader();

    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "org.apache.naming.resources.BaseDirContext", new BaseDirContextCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.core.ApplicationContext", new ApplicationContextCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.core.ApplicationContextFacade", new ApplicationContextFacadeCBP());

    // The array form attaches one WebappLoaderCBP instance to each listed class name, so whichever
    // of the two classes is present gets processed.
    integration.addIntegrationProcessor(cl, new String[] { "org.apache.catalina.loader.WebappLoader", "com.springsource.server.servlet.tomcat.loader.WebappLoader" }, new WebappLoaderCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.core.StandardContext", new StandardContextCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.core.ApplicationServletRegistration", new ApplicationServletRegistrationCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.core.ServletRegistrationImpl", new ServletRegistrationImplCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.core.StandardContextValve", new StandardContextValveCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.core.StandardHostValve", new StandardHostValveCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.webresources.StandardRoot", new StandardRootCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.webresources.Cache", new CacheCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.webresources.CachedResource", new CachedResourceCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.webresources.AbstractArchiveResourceSet", new AbstractArchiveResourceSetCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.webresources.FileResource", new FileResourceCBP());

    // HostConfig is processed only when this setting is true; otherwise that class gets no
    // processor from this plugin.
    if(ConfigurationFactory.getInstance().getBoolean("rebel.tomcat7_disable_context_reloads")) {
      integration.addIntegrationProcessor(cl, "org.apache.catalina.startup.HostConfig", new HostConfigCBP());
    }

    // Mapper is registered under both package names it can appear in, so either container layout
    // is covered by the same processor.
    integration.addIntegrationProcessor(cl, new String[] { "org.apache.tomcat.util.http.mapper.Mapper", "org.apache.catalina.mapper.Mapper" }, new MapperCBP());

    // Same approach for WebXml: two possible class names share one processor instance.
    integration.addIntegrationProcessor(cl, new String[] { "org.apache.tomcat.util.descriptor.web.WebXml", "org.apache.catalina.deploy.WebXml" }, new WebXmlCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.connector.Connector", new ConnectorCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.connector.CoyoteAdapter", new CoyoteAdapterCBP());

    integration.addIntegrationProcessor(cl, "org.apache.tomcat.util.buf.MessageBytes", new MessageBytesCBP());

    integration.addIntegrationProcessor(cl, "org.apache.coyote.Request", new RequestCBP());

    integration.addIntegrationProcessor(cl, "org.apache.catalina.startup.ContextConfig", new ContextConfigCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // True only when the ApplicationContext class resource can be found through the given source;
    // a null lookup means the container classes are absent.
    return crs.getClassResource("org.apache.catalina.core.ApplicationContext") != null;
  }

  @Override
  public String getId() {
    // Fixed identifier string for this plugin; the two methods after it return display text.
    return "catalina_plugin";
  }

  @Override
  public String getName() {
    return "Catalina Servlet Context Plugin";
  }

  @Override
  public String getDescription() {
    return "Catalina Servlet Integration. Used by Tomcat, GlassFish, JBoss and SpringSource server.";
  }

  @Override
  public String getAuthor() {
    // Author and website are both reported as null.
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }
}
