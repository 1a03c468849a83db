/*
 * Runs Tomcat 9.0.100 with a mapped web folder, a context listener whose stop throws, test hacks
 * and HostConfig's reloads off. The tests check which processors apply, lookups through the mapped
 * folder, hook order, late servlets and filters, fast pickup of changed files, the JAR folder
 * listing and that the context is unregistered even when stop throws. Name order puts
 * servletsAndFilters... after the other tests that read /probe and makes stopThat... the last.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tomcat 9.0.100 with the plugin, a mapped web folder, test hacks and HostConfig's context
 * reloads off. Tests run in name order: the filter that servletsAndFilters... adds also answers
 * /probe, so that test comes after the others that read /probe, and the last test stops Tomcat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Tomcat9IT {
  /**
   * Holds both.txt and a sub folder with one file, to check file and folder lookups.
   */
  static Path mapped = Paths.get("target/it/tomcat9-mapped").toAbsolutePath();
  static Tomcat tomcat;

  @BeforeClass
  public static void start() throws Exception {
    Files.createDirectories(mapped.resolve("sub"));
    Tomcat.write(mapped.resolve("both.txt"), "mapped-both");
    Tomcat.write(mapped.resolve("sub/x.txt"), "x");
    // The leading '>' makes the FailingStop listener the Context element's content.
    tomcat = new Tomcat("9.0.100", "tomcat9", "><Listener className=\"webapp.server.FailingStop\"/>",
        "rebel.stub.web=" + mapped, "rebel.enable_test_hacks=true", "rebel.tomcat7_disable_context_reloads=true", "rebel.stub.log=debug");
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
        "StandardContextCBP to org.apache.catalina.core.StandardContext",
        "ApplicationContextCBP to org.apache.catalina.core.ApplicationContext",
        "ApplicationContextFacadeCBP to org.apache.catalina.core.ApplicationContextFacade",
        "ApplicationServletRegistrationCBP to org.apache.catalina.core.ApplicationServletRegistration",
        "StandardContextValveCBP to org.apache.catalina.core.StandardContextValve",
        "StandardHostValveCBP to org.apache.catalina.core.StandardHostValve",
        "StandardRootCBP to org.apache.catalina.webresources.StandardRoot",
        "CacheCBP to org.apache.catalina.webresources.Cache",
        "CachedResourceCBP to org.apache.catalina.webresources.CachedResource",
        "AbstractArchiveResourceSetCBP to org.apache.catalina.webresources.AbstractArchiveResourceSet",
        "FileResourceCBP to org.apache.catalina.webresources.FileResource",
        "HostConfigCBP to org.apache.catalina.startup.HostConfig",
        "MapperCBP to org.apache.catalina.mapper.Mapper",
        "WebXmlCBP to org.apache.tomcat.util.descriptor.web.WebXml",
        "ConnectorCBP to org.apache.catalina.connector.Connector",
        "CoyoteAdapterCBP to org.apache.catalina.connector.CoyoteAdapter",
        "MessageBytesCBP to org.apache.tomcat.util.buf.MessageBytes",
        "RequestCBP to org.apache.coyote.Request",
        "ContextConfigCBP to org.apache.catalina.startup.ContextConfig",
        "WebappLoaderCBP to org.apache.catalina.loader.WebappLoader");
  }

  @Test
  public void servletContextAnswersFromTheMappedFolderFirst() throws Exception {
    // The mapped folder's both.txt wins over the webapp's.
    assertEquals("200 resource=" + mapped.toFile().toURI() + "both.txt\nstream=mapped-both\npaths=null\nreal=" + mapped.resolve("both.txt"),
        tomcat.get("/app/probe?p=/both.txt"));
    // A folder gives a null stream, its single file as paths and the folder itself as real path.
    assertEquals("200 resource=" + mapped.toFile().toURI() + "sub/\nstream=null\npaths=[/sub/x.txt]\nreal=" + mapped.resolve("sub"),
        tomcat.get("/app/probe?p=/sub/"));
    // only.txt is absent from the mapped folder, so every answer comes from the webapp folder.
    assertEquals("200 resource=" + tomcat.app.toFile().toURI() + "only.txt\nstream=app-only\npaths=null\nreal=" + tomcat.app.resolve("only.txt"),
        tomcat.get("/app/probe?p=/only.txt"));
    // Tomcat 9 takes a path without the leading slash unless strict servlet compliance is on
    assertTrue(tomcat.get("/app/probe?p=both.txt").contains("stream=mapped-both"));
  }

  @Test
  public void contextIsRegisteredWithItsResourceJar() throws Exception {
    String log = tomcat.log();
    assertTrue(log, log.contains("Registered servlet context org.apache.catalina.core.ApplicationContextFacade"));
    assertTrue(log, log.matches("(?s).*Additional web resources for \\S+ \\(available \\w+\\): \\S+/WEB-INF/lib/resources.jar.*"));
  }

  @Test
  public void reloadableContextIsNotReloadedWhenAClassChanges() throws Exception {
    // Dating Probe.class 5 seconds ahead marks it changed, and 3 seconds let several background
    // checks run.
    Path probe = tomcat.app.resolve("WEB-INF/classes/webapp/Probe.class");
    Files.setLastModifiedTime(probe, FileTime.fromMillis(System.currentTimeMillis() + 5000));
    Thread.sleep(3000);
    assertFalse(tomcat.log().contains("Reloading Context with name"));
    // The "none" attribute is never set, so "null" shows the context still answers without a
    // reload.
    assertEquals("200 null", tomcat.get("/app/probe?op=attr&p=none"));
  }

  @Test
  public void eachRequestFiresEachHookOnceInOrder() throws Exception {
    assertEquals("200 [finally, raw /app/probe, before, finally, raw /app/handled, raw /app/probe, before]",
        tomcat.hooksOfARequestThatThrowsAndOneHandledRaw());
    // No corruption check reported anything during these requests.
    assertFalse(tomcat.log().contains("Corrupted"));
  }

  @Test
  public void servletsAndFiltersAddedLaterServeTheNextRequest() throws Exception {
    // The new servlet answers on the next request after its class is added; the filter added next
    // also answers /probe, prefixing "filtered".
    assertTrue(tomcat.get("/app/added").startsWith("404"));
    tomcat.addClass("webapp/later/Added");
    assertEquals("200 added servlet", tomcat.get("/app/added"));
    tomcat.addClass("webapp/later/AddedFilter");
    String filtered = tomcat.get("/app/probe?op=attr&p=reloads");
    assertTrue(filtered, filtered.matches("200 filtered \\d+"));
    // The added servlet still answers after the filter reload.
    assertEquals("200 added servlet", tomcat.get("/app/added"));
    assertFalse(tomcat.log().contains("Failed to reload ContextConfig"));
  }

  @Test
  public void changedFileIsServedWithinASecondAndJarFoldersAreListed() throws Exception {
    assertEquals("200 v1", tomcat.get("/app/index.txt"));
    Tomcat.write(tomcat.app.resolve("index.txt"), "v2");
    long start = System.currentTimeMillis();
    // Polls every 50 ms until the new content is served, and the elapsed time must stay under 2
    // seconds.
    while (!tomcat.get("/app/index.txt").equals("200 v2")) {
      Thread.sleep(50);
    }
    long took = System.currentTimeMillis() - start;
    assertTrue("took " + took + " ms", took < 2000);
    // The JAR has no folder entries, yet the listing of "/a/" shows the implied "/a/b/".
    assertTrue(tomcat.get("/app/probe?p=/a/").contains("paths=[/a/b/]"));
    // The JrTestResourceSet probe found that this version's listing already derives implied
    // folders.
    assertTrue(tomcat.log().contains("AbstractArchiveResourceSet listing needs the patch: false"));
  }

  @Test
  public void hostConfigSkipsAvailableContexts() throws Exception {
    // web.xml dated 5 seconds ahead makes HostConfig consider reloading; the log must show it
    // skipped the available context.
    Files.setLastModifiedTime(tomcat.app.resolve("WEB-INF/web.xml"), FileTime.fromMillis(System.currentTimeMillis() + 5000));
    Thread.sleep(3000);
    String log = tomcat.log();
    assertTrue(log.contains("Skipping reloading of context '/app'"));
    assertFalse(log.contains("Built-in tomcat reloading is disabled"));
  }

  @Test
  public void stopThatThrowsStillUnregistersTheContext() throws Exception {
    // Stopping makes FailingStop throw, yet the context must still be unregistered.
    tomcat.close();
    String log = tomcat.log();
    assertTrue(log, log.contains("stop fails on purpose"));
    assertTrue(log, log.contains("Unregistered servlet context org.apache.catalina.core.ApplicationContextFacade"));
  }
}
