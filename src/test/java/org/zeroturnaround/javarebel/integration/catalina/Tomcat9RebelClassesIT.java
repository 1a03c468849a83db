/*
 * Integration test that starts one Tomcat 9.0.100 for the whole class, with the mapped class
 * folder emptied beforehand. It checks two things: servlets whose classes are added to that folder
 * after start are picked up and served, and HostConfig's own reload of the context is reported as
 * disabled. Both tests share the same server and folder, so a class added in one test stays there
 * for the other.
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
import org.junit.Test;

/**
 * Tomcat 9.0.100 whose /WEB-INF/classes is mapped (rebel.stub.classes) to a folder of its own, with
 * HostConfig's context reloads left on.
 */
public class Tomcat9RebelClassesIT {
  /**
   * Absolute, so the same path is handed to the server as rebel.stub.classes and can be compared
   * against the server log as a file URI.
   */
  static Path classes = Paths.get("target/it/tomcat9-rebel-classes").toAbsolutePath();
  static Tomcat tomcat;

  @BeforeClass
  public static void start() throws Exception {
    // Deleting first means every run starts with an empty folder, so classes left by an earlier
    // run cannot be served before addClass adds them.
    Tomcat.deleteTree(classes);
    // The folder must exist before start, because the host stub's mappedClassesDir gives null for
    // a path that is no folder.
    Files.createDirectories(classes);
    // The last two strings are settings for the host stub: the mapped class folder, and trace
    // logging, which the log() checks below depend on.
    tomcat = new Tomcat("9.0.100", "tomcat9-rebel", "", "rebel.stub.classes=" + classes, "rebel.stub.log=trace");
  }

  @AfterClass
  public static void stop() throws Exception {
    tomcat.close();
  }

  @Test
  public void newServletsAreScannedFromTheMappedClassFolder() throws Exception {
    tomcat.addClass(classes, "webapp/later/Added");
    assertEquals("200 added servlet", tomcat.get("/app/added"));
    // The trace log must show the mapped folder's URL being processed, which proves the new
    // servlet came from that folder.
    assertTrue(tomcat.log().contains("processing URL: " + classes.toFile().toURI()));
    // a new mapping takes over the pattern of the servlet named "default"
    assertEquals("200 app-only", tomcat.get("/app/only.txt"));
    tomcat.addClass(classes, "webapp/later/Root");
    // After Root claims "/", it answers paths that no other mapping matches, so only.txt now
    // reaches Root.
    assertEquals("200 root servlet", tomcat.get("/app/only.txt"));
    // An exact mapping such as /added still beats "/", so Added keeps its path.
    assertEquals("200 added servlet", tomcat.get("/app/added"));
  }

  @Test
  public void withoutTheSettingHostConfigReloadsTheContext() throws Exception {
    assertFalse(tomcat.log().contains("HostConfigCBP"));
    // Setting web.xml's modification time to the epoch makes it differ from the time HostConfig
    // recorded, which makes HostConfig try to reload the context.
    Files.setLastModifiedTime(tomcat.app.resolve("WEB-INF/web.xml"), FileTime.fromMillis(0));
    // Waits up to 5000 ms for the log line saying that the built-in reload was refused.
    tomcat.waitForLog("Built-in tomcat reloading is disabled for context", 5000);
  }
}
