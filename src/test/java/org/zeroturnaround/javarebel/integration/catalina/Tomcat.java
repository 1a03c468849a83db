/*
 * Lays out a fresh CATALINA_BASE under target/it, copies the distribution's conf there, moves
 * server.xml to free ports, builds the webapp and launches Bootstrap in a child JVM with the
 * agent, JMX and the caller's system properties, returning once the log reports startup. Tests
 * then drive it over HTTP with get, over JMX with restartApp, through the class folders with
 * addClass and through the merged output log with log, waitForLog and assertApplied. close ends
 * the process; the base folder stays until an instance with the same name starts again.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A Tomcat distribution started through its Bootstrap class with the host agent and the plugin, on
 * its own CATALINA_BASE and free ports, serving the test webapp (package webapp) at /app.
 */
class Tomcat implements AutoCloseable {
  /**
   * Relative, so it resolves against the working directory of the test JVM.
   */
  static final Path TEST_CLASSES = Paths.get("target/test-classes");

  /**
   * Exposed so tests can write files into the base and the webapp and build expected paths from
   * them.
   */
  final Path base;
  final Path app;
  private final int port;
  private final int jmxPort;
  private final Process process;

  /**
   * @param context more attributes of the webapp's Context element, then optionally '>' and its
   *     content
   * @param settings system properties, as "key=value"
   */
  Tomcat(String version, String name, String context, String... settings) throws Exception {
    // The distribution must already be unpacked under tomcat.dir as apache-tomcat-<version>.
    Path home = Paths.get(System.getProperty("tomcat.dir"), "apache-tomcat-" + version).toAbsolutePath();
    base = Paths.get("target/it", name).toAbsolutePath();
    app = base.resolve("webapps/app");
    // Each start begins from an empty base, so files a previous run added to WEB-INF/classes or
    // the logs cannot leak into this one.
    deleteTree(base);
    for (String dir : new String[] { "logs", "temp", "work", "lib", "conf", "webapps/app/META-INF", "webapps/app/WEB-INF/lib" }) {
      Files.createDirectories(base.resolve(dir));
    }
    for (File f : home.resolve("conf").toFile().listFiles()) {
      Files.copy(f.toPath(), base.resolve("conf").resolve(f.getName()));
    }
    port = freePort();
    jmxPort = freePort();
    // Moves the distribution's default HTTP, shutdown and AJP ports to free ones, and a
    // backgroundProcessorDelay of 1 makes the Engine's background checks run every second so
    // changes show within the tests' short waits.
    String server = new String(Files.readAllBytes(base.resolve("conf/server.xml")), StandardCharsets.UTF_8)
        .replace("\"8080\"", "\"" + port + "\"").replace("\"8005\"", "\"" + freePort() + "\"")
        .replace("\"8009\"", "\"" + freePort() + "\"")
        .replace("<Engine ", "<Engine backgroundProcessorDelay=\"1\" ");
    write(base.resolve("conf/server.xml"), server);
    buildWebapp(context);

    List<String> cmd = new ArrayList<String>();
    cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    // The host agent jar takes the plugin jar path as its agent argument.
    cmd.add("-javaagent:" + System.getProperty("host.jar") + "=" + System.getProperty("plugin.jar"));
    for (String s : settings) {
      cmd.add("-D" + s);
    }
    // JMX on a free port without authentication or SSL, which restartApp connects to.
    cmd.add("-Dcom.sun.management.jmxremote.port=" + jmxPort);
    cmd.add("-Dcom.sun.management.jmxremote.authenticate=false");
    cmd.add("-Dcom.sun.management.jmxremote.ssl=false");
    cmd.add("-Dcatalina.home=" + home);
    cmd.add("-Dcatalina.base=" + base);
    cmd.add("-Djava.io.tmpdir=" + base.resolve("temp"));
    cmd.add("-Djava.util.logging.config.file=" + base.resolve("conf/logging.properties"));
    // The log manager that Tomcat's own start scripts set.
    cmd.add("-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager");
    cmd.add("-cp");
    cmd.add(home.resolve("bin/bootstrap.jar") + File.pathSeparator + home.resolve("bin/tomcat-juli.jar"));
    cmd.add("org.apache.catalina.startup.Bootstrap");
    cmd.add("start");
    // Output and errors both go to logs/out.log, which log reads; waitForLog then blocks up to 90
    // seconds and fails with the whole log if startup never shows.
    process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(base.resolve("logs/out.log").toFile()).start();
    waitForLog("Server startup in", 90000);
  }

  private void buildWebapp(String context) throws IOException {
    // For "" this writes an empty Context element with the two fixed attributes; an argument with
    // '>' such as "><Listener .../>" becomes the element's content followed by the closing tag.
    write(app.resolve("META-INF/context.xml"), "<Context reloadable=\"true\" backgroundProcessorDelay=\"1\" "
        + (context.contains(">") ? context + "</Context>" : context + "/>"));
    // server classes, on the common class path of CATALINA_BASE/lib
    Files.createDirectories(base.resolve("lib/webapp/server"));
    // In CATALINA_BASE/lib the listener class is loaded by the common loader, outside the webapp's
    // classes.
    Files.copy(TEST_CLASSES.resolve("webapp/server/FailingStop.class"), base.resolve("lib/webapp/server/FailingStop.class"));
    // metadata-complete="false" lets Tomcat scan the webapp's annotated classes.
    write(app.resolve("WEB-INF/web.xml"), "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\" metadata-complete=\"false\"/>");
    write(app.resolve("index.txt"), "v1");
    write(app.resolve("both.txt"), "app-both");
    write(app.resolve("only.txt"), "app-only");
    Path classes = app.resolve("WEB-INF/classes/webapp");
    Files.createDirectories(classes);
    // Only files directly in webapp are copied; the webapp/later classes come in later through
    // addClass and webapp/lib only inside the JAR.
    for (File f : TEST_CLASSES.resolve("webapp").toFile().listFiles()) {
      if (f.isFile()) {
        Files.copy(f.toPath(), classes.resolve(f.getName()));
      }
    }
    // a resource JAR without folder entries, holding a webapp initializer
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(app.resolve("WEB-INF/lib/resources.jar").toFile()))) {
      jar.putNextEntry(new JarEntry("META-INF/resources/a/b/c.txt"));
      jar.write("c".getBytes());
      jar.putNextEntry(new JarEntry("META-INF/services/javax.servlet.ServletContainerInitializer"));
      jar.write("webapp.lib.Initializer".getBytes());
      jar.putNextEntry(new JarEntry("webapp/lib/Initializer.class"));
      jar.write(Files.readAllBytes(TEST_CLASSES.resolve("webapp/lib/Initializer.class")));
    }
  }

  /** Puts a compiled test class (e.g. "webapp/later/Added") into the webapp's WEB-INF/classes. */
  void addClass(String name) throws IOException {
    addClass(app.resolve("WEB-INF/classes"), name);
  }

  /** Puts a compiled test class into the given class folder. */
  void addClass(Path classes, String name) throws IOException {
    // The name uses '/' between packages, so it resolves to nested folders.
    Path target = classes.resolve(name + ".class");
    Files.createDirectories(target.getParent());
    Files.copy(TEST_CLASSES.resolve(name + ".class"), target);
  }

  /** Stops and starts the webapp's context through JMX, as a management console does. */
  void restartApp() throws Exception {
    try (JMXConnector c = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi"))) {
      MBeanServerConnection server = c.getMBeanServerConnection();
      // The WebModule MBean of the /app context on localhost.
      ObjectName context = new ObjectName("Catalina:j2eeType=WebModule,name=//localhost/app,J2EEApplication=none,J2EEServer=none");
      server.invoke(context, "stop", null, null);
      server.invoke(context, "start", null, null);
    }
  }

  /**
   * Answers "<status> <trimmed body>", e.g. "200 v1"; redirects are not followed, so their own
   * status shows.
   */
  String get(String path) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    c.setInstanceFollowRedirects(false);
    // getInputStream throws for statuses of 400 and above, so those read the error stream, which
    // may be null and then gives an empty body.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    // The "\A" delimiter makes the whole stream one token.
    String body = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    return c.getResponseCode() + " " + body.trim();
  }

  /** Asserts that each "NameCBP to class" was applied, and that no processor failed. */
  void assertApplied(String... applied) throws IOException {
    String log = log();
    for (String a : applied) {
      assertTrue(a, log.contains("Applied org.zeroturnaround.javarebel.integration.catalina.cbp." + a));
    }
    // The whole log is the failure message, showing which processor failed.
    assertFalse(log, log.contains("Failed to apply"));
  }

  /**
   * Makes a request whose servlet throws, then one that the test's raw-request listener handles,
   * and answers what the hooks recorded since the request before them.
   */
  String hooksOfARequestThatThrowsAndOneHandledRaw() throws IOException {
    get("/app/probe?op=hooks");
    // The throwing servlet gives a 500, and the next request is answered by the listener without
    // reaching a servlet.
    assertTrue(get("/app/probe?op=throw").startsWith("500"));
    assertEquals("200 handled by listener", get("/app/handled"));
    // The first probe call marks the start, so this one answers only what the throwing request,
    // the handled one and itself recorded.
    return get("/app/probe?op=hooks");
  }

  String log() throws IOException {
    return new String(Files.readAllBytes(base.resolve("logs/out.log")), StandardCharsets.UTF_8);
  }

  void waitForLog(String text, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // Polls every 100 ms, rereading the whole log each time.
    while (!log().contains(text)) {
      if (System.currentTimeMillis() > end) {
        fail("No \"" + text + "\" in the log of " + base + ":\n" + log());
      }
      Thread.sleep(100);
    }
  }

  /** Stops Tomcat as a shutdown does, and waits for it. */
  @Override
  public void close() throws Exception {
    // destroy sends a termination request on Unix, so Tomcat's shutdown hook stops the server and
    // writes its stop messages, which the last tests read.
    process.destroy();
    process.waitFor();
  }

  static void write(Path file, String text) throws IOException {
    Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  private static int freePort() throws IOException {
    // Port 0 lets the system pick a free port; the socket is closed before the port is handed to
    // Tomcat.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  static void deleteTree(Path dir) throws IOException {
    if (Files.exists(dir)) {
      // Reverse path order visits children before their parents, so each folder is empty when
      // deleted; failed deletes are ignored.
      Files.walk(dir).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
    }
  }
}
