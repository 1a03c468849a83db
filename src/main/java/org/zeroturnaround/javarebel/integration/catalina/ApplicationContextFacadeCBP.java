/*
 * Makes the servlet context facade's resource methods answer from the servlet integration when it
 * reports a path as replaced. Detection runs first and sets two flags that decide whether an alias
 * lookup on the wrapped context is tried before the integration. Null-returning alias methods are
 * added to ApplicationContext in the class pool so the injected calls compile. __normalPath is
 * added before the patches that call it. Each patch inserts code at the start of a method; when it
 * does not return, the original body runs unchanged.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patches ApplicationContextFacade resource lookups to go through the servlet integration.
 */
public class ApplicationContextFacadeCBP extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("Catalina");

  /**
   * tomcat7OrHigher becomes true only when __normalPath compiles against
   * ApplicationContext.GET_RESOURCE_REQUIRE_SLASH, and tomcat8OrHigher only when
   * getVirtualServerName is declared. The alias step is injected only when the first is true and
   * the second false.
   */
  private boolean tomcat7OrHigher = false;
  private boolean tomcat8OrHigher = false;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.catalina.core.ApplicationContext");
    cp.importPackage("java.net");
    cp.importPackage("java.io");

    // Must precede the patches, since the flags are read while their source strings are built.
    detectTomcatVersion(ctClass);
    addDummyMethods(cp);
    addNormalPath(ctClass);
    patchGetResource(ctClass);
    patchGetResourceAsStream(ctClass);
    patchGetResourcePaths(ctClass);
    patchGetRealPath(ctClass);
  }

  /**
   * The first version returns false only when GET_RESOURCE_REQUIRE_SLASH is false, the path is
   * non-null and lacks a leading slash. For example, "img/a.png" gives false, so the patched
   * method skips the integration, while "/img/a.png" gives true.
   */
  private void addNormalPath(CtClass ctClass) throws CannotCompileException {
    try {
      ctClass.addMethod(CtNewMethod.make("public boolean __normalPath(String path) {" +
          "  return !(!org.apache.catalina.core.ApplicationContext.GET_RESOURCE_REQUIRE_SLASH && path != null && !path.startsWith(\"/\"));" +
          "}", ctClass));
      tomcat7OrHigher = true;
      log.trace("Tomcat 7, enabling no / paths");
    }
    catch (Exception e) {
      // this means that we are dealing with Tomcat 6 or earlier, so just return always true
      ctClass.addMethod(CtNewMethod.make("public boolean __normalPath(String path) {" +
          "  return true;" +
          "}", ctClass));
    }
  }

  private void patchGetResource(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // With rebel.remoting_plugin set to true, getResource is left unpatched.
    if (!ConfigurationFactory.getInstance().getBoolean("rebel.remoting_plugin", false)) {
      // $0 is the facade and $1 the requested path; a non-null alias URL is returned in place of
      // the integration's result.
      ctClass.getMethod("getResource", "(Ljava/lang/String;)Ljava/net/URL;").insertBefore(new StringBuilder()
          .append("{")
          .append("  if ($0 instanceof RebelServletContext && __normalPath($1)) {")
          .append("    ServletIntegration integration = ServletIntegrationFactory.getInstance();")
          .append("    RebelServletContext servletContext = (RebelServletContext) $0;")
          .append("    if (integration.isResourceReplaced(servletContext, $1)) {")
          .append(tomcat7OrHigher && !tomcat8OrHigher ? "        URL aliasResult = context.getResourceOnlyCheckForAliases($1);" +
              "        if (aliasResult != null) return aliasResult;" : "")
          .append("      return integration.getResource(servletContext, $1);")
          .append("    }")
          .append("  }")
          .append("}").toString());
    }
  }

  private void patchGetResourceAsStream(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Same flow as getResource but always applied; a non-null alias stream wins over the
    // integration's stream.
    ctClass.getMethod("getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;").insertBefore(new StringBuilder()
        .append("{")
        .append("  if ($0 instanceof RebelServletContext && __normalPath($1)) {")
        .append("    ServletIntegration integration = ServletIntegrationFactory.getInstance();")
        .append("    RebelServletContext servletContext = (RebelServletContext) $0;")
        .append("    if (integration.isResourceReplaced(servletContext, $1)) {")
        .append(tomcat7OrHigher && !tomcat8OrHigher ? "        InputStream aliasResult = context.getResourceAsStreamOnlyCheckForAliases($1);" +
            "        if (aliasResult != null) return aliasResult;" : "")
        .append("      return integration.getResourceAsStream(servletContext, $1);")
        .append("    }")
        .append("  }")
        .append("}").toString());
  }

  private void patchGetResourcePaths(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Unlike the other patches, this one skips both the __normalPath check and the alias step.
    ctClass.getMethod("getResourcePaths", "(Ljava/lang/String;)Ljava/util/Set;").insertBefore(""
        + "{"
        + "  if ($0 instanceof RebelServletContext) {"
        + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
        + "    RebelServletContext servletContext = (RebelServletContext) $0;"
        + "    if (integration.isResourceReplaced(servletContext, $1)) {"
        + "      return integration.getResourcePaths(servletContext, $1);"
        + "    }"
        + "  }"
        + "}");
  }

  private void patchGetRealPath(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // No __normalPath check here, so paths without a leading slash still reach the integration.
    ctClass.getMethod("getRealPath", "(Ljava/lang/String;)Ljava/lang/String;").insertBefore(new StringBuilder()
        .append("{")
        .append("  if ($0 instanceof RebelServletContext) {")
        .append("    ServletIntegration integration = ServletIntegrationFactory.getInstance();")
        .append("    RebelServletContext servletContext = (RebelServletContext) $0;")
        .append("    if (integration.isResourceReplaced(servletContext, $1)) {")
        .append(tomcat7OrHigher && !tomcat8OrHigher ? "        String aliasResult = context.getRealPathOnlyCheckForAliases($1);" +
            "        if (aliasResult != null) return aliasResult;" : "")
        .append("      return integration.getRealPath(servletContext, $1);")
        .append("    }")
        .append("  }")
        .append("}").toString());
  }

  /**
   * These stubs exist so the injected context.…OnlyCheckForAliases calls compile; they match the
   * signatures ApplicationContextCBP adds to its processed class.
   */
  private void addDummyMethods(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass ctApplicationContext = cp.get("org.apache.catalina.core.ApplicationContext");
    ctApplicationContext.addMethod(CtNewMethod.make("public URL getResourceOnlyCheckForAliases(String path) {" +
        "  return (null);" +
        "}", ctApplicationContext));
    ctApplicationContext.addMethod(CtNewMethod.make("public InputStream getResourceAsStreamOnlyCheckForAliases(String path) {" +
        "  return (null);" +
        "}", ctApplicationContext));
    ctApplicationContext.addMethod(CtNewMethod.make("public String getRealPathOnlyCheckForAliases(String path) {" +
        "  return (null);" +
        "}", ctApplicationContext));
  }

  /**
   * A declared getVirtualServerName sets tomcat8OrHigher; its absence leaves the flag false and
   * the catch continues.
   */
  private void detectTomcatVersion(CtClass ctClass) {
    try {
      ctClass.getDeclaredMethod("getVirtualServerName");
      tomcat8OrHigher = true;
    }
    catch (NotFoundException e) {
      // means that we are dealing with Tomcat 7 or Tomcat 6, just continue using
      // old ways of patching the servlet context
    }
  }
}
