package org.zeroturnaround.javarebel.integration.catalina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tomcat 7.0.109 with the plugin, a mapped web folder, a context alias and HostConfig's context
 * reloads off (which 7.0.109 does not heed, see README). The last test stops it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Tomcat7IT {
  /**
   * Holds both.txt and alias/both.txt, so both the plain path and the alias path exist in the
   * mapped folder too.
   */
  static Path mapped = Paths.get("target/it/tomcat7-mapped").toAbsolutePath();
  static Path alias = Paths.get("target/it/tomcat7-alias").toAbsolutePath();
  static Tomcat tomcat;

  @BeforeClass
  public static void start() throws Exception {
    Files.createDirectories(mapped.resolve("alias"));
    Files.createDirectories(alias);
    Tomcat.write(mapped.resolve("both.txt"), "mapped-both");
    Tomcat.write(mapped.resolve("alias/both.txt"), "mapped-alias");
    Tomcat.write(alias.resolve("both.txt"), "alias-both");
    // The aliases attribute maps /alias to its own folder, and debug logging writes the lines the
    // tests search for.
    tomcat = new Tomcat("7.0.109", "tomcat7", "aliases=\"/alias=" + alias + "\"",
        "rebel.stub.web=" + mapped, "rebel.tomcat7_disable_context_reloads=true", "rebel.stub.log=debug");
  }

  @AfterClass
  public static void stop() throws Exception {
    tomcat.close();
  }

  @Test
  public void eachProcessorAppliesToItsClass() throws Exception {
    // One request first, so the classes on the request path are loaded and processed before the
    // log is checked.
    tomcat.get("/app/probe");
    tomcat.assertApplied(
        "BaseDirContextCBP to org.apache.naming.resources.BaseDirContext",
        "StandardContextCBP to org.apache.catalina.core.StandardContext",
        "ApplicationContextCBP to org.apache.catalina.core.ApplicationContext",
        "ApplicationContextFacadeCBP to org.apache.catalina.core.ApplicationContextFacade",
        "ApplicationServletRegistrationCBP to org.apache.catalina.core.ApplicationServletRegistration",
        "StandardContextValveCBP to org.apache.catalina.core.StandardContextValve",
        "StandardHostValveCBP to org.apache.catalina.core.StandardHostValve",
        "HostConfigCBP to org.apache.catalina.startup.HostConfig",
        "MapperCBP to org.apache.tomcat.util.http.mapper.Mapper",
        "WebXmlCBP to org.apache.catalina.deploy.WebXml",
        "ConnectorCBP to org.apache.catalina.connector.Connector",
        "CoyoteAdapterCBP to org.apache.catalina.connector.CoyoteAdapter",
        "MessageBytesCBP to org.apache.tomcat.util.buf.MessageBytes",
        "RequestCBP to org.apache.coyote.Request",
        "ContextConfigCBP to org.apache.catalina.startup.ContextConfig",
        "WebappLoaderCBP to org.apache.catalina.loader.WebappLoader");
  }

  @Test
  public void contextAliasAnswersBeforeTheMappedFolder() throws Exception {
    // The probe prints getResource, the stream content, getResourcePaths and getRealPath; a file
    // gives null paths, and the alias folder wins over mapped/alias/both.txt.
    assertEquals("200 resource=jndi:/localhost/app/alias/both.txt\nstream=alias-both\npaths=null\nreal=" + alias.resolve("both.txt"),
        tomcat.get("/app/probe?p=/alias/both.txt"));
    assertEquals("200 alias-both", tomcat.get("/app/probe?op=open&p=/alias/both.txt"));
    // The mapped folder wins over the webapp's own both.txt, which holds "app-both".
    assertEquals("200 resource=" + mapped.toFile().toURI() + "both.txt\nstream=mapped-both\npaths=null\nreal=" + mapped.resolve("both.txt"),
        tomcat.get("/app/probe?p=/both.txt"));
    // only.txt exists only in the webapp, so the lookup falls through to it.
    assertTrue(tomcat.get("/app/probe?p=/only.txt").contains("stream=app-only"));
  }

  @Test
  public void contextIsRegisteredWithItsResourceJar() throws Exception {
    String log = tomcat.log();
    assertTrue(log, log.contains("Registered servlet context org.apache.catalina.core.ApplicationContextFacade"));
    // (?s) lets .* cross the log's line breaks.
    assertTrue(log, log.matches("(?s).*Additional web resources for \\S+: jar:\\S+/WEB-INF/lib/resources.jar!/.*"));
  }

  @Test
  public void eachRequestFiresEachHookOnceInOrder() throws Exception {
    // Each request fires finally, raw and before once; the handled request fires only its raw hook
    // and the throwing one fires no before.
    assertEquals("200 [finally, raw /app/probe, before, finally, raw /app/handled, raw /app/probe, before]",
        tomcat.hooksOfARequestThatThrowsAndOneHandledRaw());
  }

  @Test
  public void newServletServesTheNextRequest() throws Exception {
    // also in a context that was stopped and started again
    tomcat.restartApp();
    assertTrue(tomcat.get("/app/added").startsWith("404"));
    tomcat.addClass("webapp/later/Added");
    assertEquals("200 added servlet", tomcat.get("/app/added"));
    // The reloads attribute is a count.
    assertTrue(tomcat.get("/app/probe?op=attr&p=reloads").matches("200 \\d+"));
  }

  @Test
  public void stopUnregistersTheContext() throws Exception {
    // Name order makes this test the last; the later close in stop runs on an ended process.
    tomcat.close();
    assertTrue(tomcat.log().contains("Unregistered servlet context org.apache.catalina.core.ApplicationContextFacade"));
  }
}
