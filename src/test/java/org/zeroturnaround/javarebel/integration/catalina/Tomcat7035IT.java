/*
 * Runs Tomcat 7.0.35 with an empty folder mapped as the webapp's classes and class path scanning
 * off. It checks that this folder heads the JSP class path and is the real path of
 * /WEB-INF/classes, and that a servlet class added later stays unmapped.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tomcat 7.0.35, whose WebappLoader builds the class path in setClassPath, with a mapped class
 * folder and class path scanning off.
 */
public class Tomcat7035IT {
  static Path classes = Paths.get("target/it/tomcat7035-classes").toAbsolutePath();
  static Tomcat tomcat;

  @BeforeClass
  public static void start() throws Exception {
    // The mapped folder must exist before Tomcat starts.
    Files.createDirectories(classes);
    tomcat = new Tomcat("7.0.35", "tomcat7035", "", "rebel.stub.classes=" + classes, "rebel.catalina.scan=false");
  }

  @AfterClass
  public static void stop() throws Exception {
    tomcat.close();
  }

  @Test
  public void mappedClassFolderComesFirstInTheClassPath() throws Exception {
    String classPath = tomcat.get("/app/probe?op=attr&p=org.apache.catalina.jsp_classpath");
    // The folder followed by "/" and the path separator means it is the very first class path
    // entry.
    assertTrue(classPath, classPath.startsWith("200 " + classes + "/" + java.io.File.pathSeparator));
    assertTrue(classPath, classPath.contains(tomcat.app.resolve("WEB-INF/lib/resources.jar").toString()));
    assertTrue(tomcat.log().contains("getTransparentRealPath(/WEB-INF/classes): " + classes));
  }

  @Test
  public void withScanningOffNewServletsAreNotPickedUp() throws Exception {
    // The class goes to the webapp's own WEB-INF/classes, so only scanning could pick it up.
    tomcat.addClass("webapp/later/Added");
    Thread.sleep(100);
    assertTrue(tomcat.get("/app/added").startsWith("404"));
    assertTrue(tomcat.get("/app/added").startsWith("404"));
  }
}
