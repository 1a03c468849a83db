/*
 * Rewrites the given class's bytecode with Javassist so that its initialization code first reports
 * its HTTP endpoint and each child host to the integration factories. process imports packages
 * into the pool, skips the class when the Coyote HTTP/1.1 protocol class is not in the pool, and
 * picks the first init-style method it finds. It then prepends source that reads the class's
 * scheme, protocol, port, protocolHandler and service. The injected code catches every Throwable
 * and logs it, so a failed registration does not abort initialization.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ConnectorCBP extends JavassistClassBytecodeProcessor {

  @SuppressWarnings("nls")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Import necessary classes.
    cp.importPackage("org.apache.catalina");
    // These imports must precede insertBefore, because the injected source uses short names such
    // as Container, Host, Engine, LoggerFactory and HostIntegrationFactory.
    cp.importPackage("org.zeroturnaround.javarebel");
    // skip unless the Coyote HTTP/1.1 protocol handler is available
    try {
      // The injected source casts to Http11Protocol and would not compile without it, so the class
      // is left untouched.
      cp.get("org.apache.coyote.http11.Http11Protocol");
    } catch (NotFoundException e) {
      return;
    }
    // find the connector's initialization method, whichever name this version uses
    CtMethod m = null;
    try {
      // Names are tried in order, and the first match wins, so initialize takes precedence over
      // initInternal and init.
      m = ctClass.getDeclaredMethod("initialize");
    } catch (NotFoundException e) {
    }
    if (m == null) {
      try {
        m = ctClass.getDeclaredMethod("initInternal");
      } catch (NotFoundException e) {
      }
    }
    if (m == null) {
      try {
        m = ctClass.getDeclaredMethod("init");
      } catch (NotFoundException e) {
      }
    }
    if (m == null) {
      // With no candidate found, only a log line is written and the class stays unchanged.
      LoggerFactory.getInstance().productPrefix("Catalina").log(NotFoundException.class.getName() + ": Could not find initialize() method");
      return;
    }
    m.insertBefore("{" +
            "  try {" +
            "    if (\"http\".equals(getScheme()) && \"HTTP/1.1\".equals(getProtocol())) {" +
            "      String name = null;" +
            "      if (protocolHandler instanceof org.apache.coyote.http11.Http11Protocol) {" +
            "          java.net.InetAddress addr = ((org.apache.coyote.http11.Http11Protocol) protocolHandler).getAddress();" +
            "        if (addr != null && !addr.isAnyLocalAddress())" +
            "          name = addr.getHostAddress();" +
            "        }" +
            "        ServerIntegrationFactory.getInstance().registerHttpSocket(name, getPort());" +
            "    }" +
            "" +
            "    if (\"HTTP/1.1\".equals(getProtocol())) {" +
            "      HostIntegration integration = HostIntegrationFactory.getInstance();" +
            "      Container[] children = getService().getContainer().findChildren();" +
            "      for (int i = 0; i < children.length; i++) {" +
            "        Host host = (Host) children[i];" +
            "        String name = host.getName();" +
            "        Engine engine = (Engine) host.getParent();" +
            "        String defaultHost = engine == null ? null : engine.getDefaultHost();" +
            "        boolean isDefaultHost = defaultHost != null && defaultHost.equals(name);" +
            "        if (isDefaultHost) {" +
            "          name = null;" +
            "        }" +
            "        if (isDefaultHost && protocolHandler instanceof org.apache.coyote.http11.Http11Protocol) {" +
            "          java.net.InetAddress addr = ((org.apache.coyote.http11.Http11Protocol) protocolHandler).getAddress();" +
            "          if (addr != null && !addr.isAnyLocalAddress())" +
            "            name = addr.getHostAddress();" +
            "        }" +
            "        integration.registerRoot(host, getScheme(), name, getPort());" +
            "" +
            "        String[] aliases = host.findAliases();" +
            "        if (aliases != null)" +
            "          for (int j = 0; j < aliases.length; j++)" +
            "            integration.registerRoot(host, getScheme(), aliases[j], getPort());" +
            "      } " +
            "    } " +
            "  }" +
            "  catch (Throwable t) {" +
            "    LoggerFactory.getInstance().error(t);" +
            "  }" +
            "}");
  }
}
