/*
 * Patches the servlet context facade so that getResource, getResourceAsStream, getResourcePaths
 * and getRealPath first ask the ServletIntegration whether a path is replaced, and if so answer
 * from it instead of the container. process first detects the container level, adds null-returning
 * alias stubs to ApplicationContext, and adds __acceptPath and __normalizePath to the facade. Only
 * then are the four methods patched, because the injected code calls those helpers and is
 * assembled from the two version flags. When tomcat7OrHigher is set and tomcat8OrHigher is not,
 * three of the patches try the context's alias lookup before the integration. Caching is keyed on
 * the two checks that choose the first two forms of __acceptPath.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Intercept getResource and similar using a facade class.
 */
public class ApplicationContextFacadeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Set to true by addNormalPath when the first or second __acceptPath form is chosen; read when
   * the patch sources are built.
   */
  private boolean tomcat7OrHigher = false;
  /**
   * Set when the facade declares getVirtualServerName; when true, the alias lookups are left out
   * of the patches.
   */
  private boolean tomcat8OrHigher = false;

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.catalina.core.ApplicationContext");
    cp.importPackage("java.net");
    cp.importPackage("java.io");

    // This must precede the patch methods, which read both flags while building their source.
    detectTomcatVersion(ctClass);
    addDummyMethods(cp);
    addNormalPath(cp, ctClass);
    patchGetResource(cp, ctClass);
    patchGetResourceAsStream(cp, ctClass);
    patchGetResourcePaths(cp, ctClass);
    patchGetRealPath(cp, ctClass);
  }

    /*
    Adds the __acceptPath and __normalizePath helper methods to the facade.
     */
    private void addNormalPath(final ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // ApplicationContext is loaded from the pool so it can be inspected and, in the first branch,
    // so its getContext can be widened.
    final CtClass appContextClass = cp.get("org.apache.catalina.core.ApplicationContext");

    CtClass contextClass = cp.getOrNull("org.apache.catalina.Context");

	// decide how paths are accepted based on what the container classes provide
    if (JavassistUtil.hasDeclaredMethod(contextClass, "getContextGetResourceRequiresSlash")) {
      tomcat7OrHigher = true;
      appContextClass.getDeclaredMethod("getContext", new CtClass[] {}).setModifiers(Modifier.PUBLIC);
      ctClass.addMethod(CtNewMethod.make("public boolean __acceptPath(String path) {" +
      " return path == null || !context.getContext().getContextGetResourceRequiresSlash() || path.startsWith(\"/\");" +
      "}", ctClass));
    } else if (JavassistUtil.hasDeclaredField(appContextClass, "GET_RESOURCE_REQUIRE_SLASH")) {
      tomcat7OrHigher = true;
      ctClass.addMethod(CtNewMethod.make("public boolean __acceptPath(String path) {" +
      " return path == null || !org.apache.catalina.core.ApplicationContext.GET_RESOURCE_REQUIRE_SLASH || path.startsWith(\"/\");" +
      "}", ctClass));
    } else {
      // The AtomicBoolean holders let the anonymous editor record what it finds; the editor never
      // calls replace, so instrument only scans getResource here.
      AtomicBoolean usesStrictCompliance = new AtomicBoolean(false);
      AtomicBoolean throwsMalformedException = new AtomicBoolean(false);
      AtomicBoolean usesStandardContext = new AtomicBoolean(false);
      CtMethod getResource = JavassistUtil.getDeclaredMethod(appContextClass, "getResource", new Class[] {String.class});

      getResource.instrument(new ExprEditor() {
        @Override
        public void edit(FieldAccess f) throws CannotCompileException {
          if ("STRICT_SERVLET_COMPLIANCE".equals(f.getFieldName())) {
            usesStrictCompliance.set(true);
          }
        }
        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          if (MalformedURLException.class.getName().equals(e.getClassName())) {
            throwsMalformedException.set(true);
          }
        }
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getResource".equals(m.getMethodName()) && m.getClassName().endsWith("StandardContext")) {
            usesStandardContext.set(true);
          }
        }
      });

      // A read of STRICT_SERVLET_COMPLIANCE means the slash is required only under strict
      // compliance. Building a MalformedURLException, or calling getResource on a StandardContext,
      // means the slash is always required. With none of these, every path is accepted.
      if (usesStrictCompliance.get()) {
        ctClass.addMethod(CtNewMethod.make("public boolean __acceptPath(String path) {" +
        " return path == null || !org.apache.catalina.Globals.STRICT_SERVLET_COMPLIANCE || path.startsWith(\"/\");" +
        "}", ctClass));
      } else if (throwsMalformedException.get() || usesStandardContext.get()) {
        ctClass.addMethod(CtNewMethod.make("public boolean __acceptPath(String path) {" +
        " return path == null || path.startsWith(\"/\");" +
        "}", ctClass));
      } else {
        // accept every path
        ctClass.addMethod(CtNewMethod.make("public boolean __acceptPath(String path) {" +
        " return true;" +
        "}", ctClass));
      }
    }

    // Adds a missing leading slash, so "img/a.png" becomes "/img/a.png"; null passes through,
    // since __acceptPath lets it in.
    ctClass.addMethod(CtNewMethod.make("public String __normalizePath(String path) {"+
      "  if (path == null)" +
      "    return path;" +
      "  if (!path.startsWith(\"/\"))" +
      "    path = \"/\" + path;" +
      "  return path;" +
      "}", ctClass));
  }


  /**
   * The injected code runs before the original body and returns early only when $0 is a
   * RebelServletContext, the path passes __acceptPath and the integration reports it replaced;
   * otherwise the container's getResource runs unchanged.
   */
  private void patchGetResource(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Now instrument the getResource() method to deliver the changes.
    CtMethod m = ctClass.getDeclaredMethod("getResource", cp.get(new String[] {String.class.getName()}));

    // The alias lookup receives the raw argument, while the integration receives the normalized
    // path; a non-null alias result is returned first.
    m.insertBefore(
    "{"
    + "  if ($0 instanceof RebelServletContext && __acceptPath($1)) {" 
    + "    String path = __normalizePath($1);"
    + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
    + "    RebelServletContext servletContext = (RebelServletContext) $0;"
    + "    if (integration.isResourceReplaced(servletContext, path)) {"
    + (tomcat7OrHigher && !tomcat8OrHigher ? "        URL aliasResult = context.getResourceOnlyCheckForAliases($1);" +
	"        if (aliasResult != null) return aliasResult;" : "") +
    "      return integration.getResource(servletContext, path);"
    + "    }"
    + "  }"
    +"}");
  }

  /**
   * Uses the same guard and order as getResource but returns a stream; the alias lookup is
   * compiled in only when tomcat7OrHigher is set and tomcat8OrHigher is not.
   */
  private void patchGetResourceAsStream(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m = ctClass.getDeclaredMethod("getResourceAsStream", cp.get(new String[] {String.class.getName()}));
    m.insertBefore("{"
    + "  if ($0 instanceof RebelServletContext && __acceptPath($1)) {" 
    + "    String path = __normalizePath($1);"
    + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
    + "    RebelServletContext servletContext = (RebelServletContext) $0;"
    + "    if (integration.isResourceReplaced(servletContext, path)) {"
    + (tomcat7OrHigher && !tomcat8OrHigher ? "        InputStream aliasResult = context.getResourceAsStreamOnlyCheckForAliases($1);" +
	"        if (aliasResult != null) return aliasResult;" : "") +
    "      return integration.getResourceAsStream(servletContext, path);"
    + "    }"
    + "  }"
    +"}");
  }

  /**
   * Unlike the two methods above, there is no slash check, normalization or alias lookup: the raw
   * argument goes straight to isResourceReplaced and getResourcePaths.
   */
  private void patchGetResourcePaths(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("getResourcePaths", cp.get(new String[] {String.class.getName()})).insertBefore("{"
    + "  if ($0 instanceof RebelServletContext) {"
    + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
    + "    RebelServletContext servletContext = (RebelServletContext) $0;"
    + "    if (integration.isResourceReplaced(servletContext, $1)) {"
    + "      return integration.getResourcePaths(servletContext, $1);"
    + "    }"
    + "  }"
    +"}");
  }

  /**
   * The raw argument is passed on without a slash check or normalization, but the flag-dependent
   * alias lookup is still tried before the integration.
   */
  private void patchGetRealPath(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("getRealPath", cp.get(new String[] {String.class.getName()})).insertBefore("{"
    + "  if ($0 instanceof RebelServletContext) {"
    + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
    + "    RebelServletContext servletContext = (RebelServletContext) $0;"
    + "    if (integration.isResourceReplaced(servletContext, $1)) {"
    + (tomcat7OrHigher && !tomcat8OrHigher ? "        String aliasResult = context.getRealPathOnlyCheckForAliases($1);" +
	"        if (aliasResult != null) return aliasResult;" : "") +
    "      return integration.getRealPath(servletContext, $1);"
    + "    }"
    + "  }"
    +"}");
  }

  /**
   * Without these null-returning stubs, the context calls to the alias methods in the patch
   * sources would not compile against ApplicationContext in the pool.
   */
  private void addDummyMethods(ClassPool cp) throws NotFoundException, CannotCompileException {
    // dummy methods needed for Tomcat's
	CtClass ctApplicationContext = cp.get("org.apache.catalina.core.ApplicationContext");
    ctApplicationContext.addMethod(CtNewMethod.make("public URL getResourceOnlyCheckForAliases(String path) {" +
    " return (null);" +
    "}", ctApplicationContext));
    ctApplicationContext.addMethod(CtNewMethod.make("public InputStream getResourceAsStreamOnlyCheckForAliases(String path) {" +
    " return (null);" +
    "}", ctApplicationContext));
    ctApplicationContext.addMethod(CtNewMethod.make("public String getRealPathOnlyCheckForAliases(String path) {" +
    " return (null);" +
    "}", ctApplicationContext));
  }

  /**
   * Probes with getDeclaredMethod by name only; a NotFoundException leaves tomcat8OrHigher false.
   */
  private void detectTomcatVersion(CtClass ctClass) {
    try {
      ctClass.getDeclaredMethod("getVirtualServerName");
      tomcat8OrHigher = true;
    } catch (NotFoundException e) {
      // expected for Tomcat 7 and lower
    }
  }

  /**
   * These two flags match the checks that pick the first two forms of __acceptPath, so one cached
   * result is reused for each combination.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    final CtClass appContextClass = cp.getOrNull("org.apache.catalina.core.ApplicationContext");
    final CtClass contextClass = cp.getOrNull("org.apache.catalina.Context");

    return CachingPolicy.keyOnFlags(new boolean[] {
        JavassistUtil.hasDeclaredField(appContextClass, "GET_RESOURCE_REQUIRE_SLASH"),
        JavassistUtil.hasDeclaredMethod(contextClass, "getContextGetResourceRequiresSlash")
    });
  }

}
