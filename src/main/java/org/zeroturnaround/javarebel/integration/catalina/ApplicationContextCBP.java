/*
 * Patches a class that holds a context field so resource lookups can consult the web application's
 * alias directories on their own. Inside getRealPath, each ClassLoader.getResource call is
 * rewritten to yield null when the loader is null. Three methods are then added that ask a
 * BaseDirContext's checkForAliases or getRealPathOnlyCheckForAliases for a path and return a URL,
 * a stream or a real path, or null. Their source is compiled by Javassist against the class pool,
 * so null-returning versions of the methods they call are added to BaseDirContext and
 * StandardContext in the pool first.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.catalina.util.RequestUtil;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationContextCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist resolves simple type names in the source strings compiled below against these
    // imports, so the injected code can write ProxyDirContext or Resource without a package
    // prefix.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.naming.resources.BaseDirContext");
    cp.importPackage("org.apache.naming.resources.ProxyDirContext");
    cp.importPackage("org.apache.naming.resources.DirContextURLStreamHandler");
    cp.importPackage("org.apache.naming.resources.Resource");
    cp.importPackage("org.apache.catalina.core.StandardContext");

    // in getRealPath, ClassLoader.getResource calls on a null loader yield null
    try {
      // Only a method declared on this class is found; when it is absent, NotFoundException goes
      // to the catch below and the added methods are still attempted.
      CtMethod m = ctClass.getDeclaredMethod("getRealPath");
      m.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall call) throws CannotCompileException {
          // Only getResource calls whose target type is java.lang.ClassLoader are rewritten.
          if ("getResource".equals(call.getMethodName()) &&
              ClassLoader.class.getName().equals(call.getClassName())) {
            // In the replacement, $0 is the loader the call targets, $_ the call's result and
            // $proceed($$) the original call with its original arguments.
            call.replace(
                "{" +
                "  if ($0 == null) {" +
                "    $_ = null;" +
                "  }" +
                "  else {" +
                "    $_ = $proceed($$);" +
                "  }" +
                "}");
          }
        }
      });
    }
    catch (NotFoundException e) {
      // no getRealPath method to patch
    }

    // These imports let the added methods name DirContext, URL, URI and InputStream by simple
    // name.
    cp.importPackage("javax.naming.directory");
    cp.importPackage("java.net");
    cp.importPackage("java.io");

    // All four steps share one try, so the first failure skips the rest without logging; if
    // addDummyMethods throws, none of the three methods is added.
    try
    {
      // Must run first: the added bodies call checkForAliases, getRealPathOnlyCheckForAliases and
      // getWebappResources, and compilation fails unless these exist on the pool's class
      // definitions.
      addDummyMethods(cp);
      addGetResourceOnlyCheckForAliases(ctClass);
      addGetResourceAsStreamOnlyCheckForAliases(ctClass);
      addGetRealPathOnlyCheckForAliases(ctClass);
    }
    catch (Exception e) {
      // best effort: failures here are ignored
    }
  }

  /**
   * The added method reads context.getWebappResources() and, unlike the two lookups below, does
   * not unwrap a ProxyDirContext; a BaseDirContext's answer, null included, is logged at trace and
   * returned, and any other resource type gives null.
   */
  private void addGetRealPathOnlyCheckForAliases(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(" public String getRealPathOnlyCheckForAliases(String path) {" +
        "   DirContext webappResources = context.getWebappResources();" +
        "   if (webappResources instanceof BaseDirContext) {" +
        "     String result = ((BaseDirContext) webappResources).getRealPathOnlyCheckForAliases(path);" +
        "     LoggerFactory.getLogger(\"Catalina\").trace(\"getRealPathOnlyCheckForAliases result: {}\", result);" +
        "     return result;" +
        "   }" +
        "   return null; }", ctClass));
  }


  /**
   * The added method returns null for a null path, for a path without a leading slash while
   * GET_RESOURCE_REQUIRE_SLASH is true (e.g. "img/a.png"), or when normalization returns null. It
   * then unwraps a ProxyDirContext and streams the alias result only when it is a Resource. A
   * NamingException yields null silently; any other exception is logged as an error and also
   * yields null.
   */
  private void addGetResourceAsStreamOnlyCheckForAliases(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(" public InputStream getResourceAsStreamOnlyCheckForAliases(String path) {" +
        "    if (path == null) return null;" +
        "    if (!path.startsWith(\"/\") && GET_RESOURCE_REQUIRE_SLASH) return null;" +
        "    String normalizedPath = " + RequestUtil.class.getName() + ".normalize(path);" +
        "    if (normalizedPath == null)" +
        "      return null;" +
        "    DirContext resources = context.getResources();" +
        "    if (resources instanceof ProxyDirContext) { resources = ((ProxyDirContext) resources).getDirContext(); }" +
        "    if (resources != null && resources instanceof BaseDirContext) {" +
        "      try {" +
        "        BaseDirContext baseDirContext = (BaseDirContext) resources;" +
        "        Object resource = baseDirContext.checkForAliases(normalizedPath);" +
        "        if (resource instanceof org.apache.naming.resources.Resource)" +
        "          return (((org.apache.naming.resources.Resource) resource).streamContent());" +
        "      } catch (javax.naming.NamingException ignored) {" +
        "      } catch (Exception e) {" +
        "        Logger log = LoggerFactory.getLogger(\"Catalina\");" +
        "        log.error(\"getResourceAsStream failed\", e);" +
        "      }" +
        "    }" +
        "    return null;" +
        " }", ctClass));
  }

  /**
   * The added method has no leading-slash check. When checkForAliases returns non-null, it builds
   * a jndi URL: with context path "/app" and normalized path "/img/a.png", fullPath is
   * "/app/img/a.png", passed with the parent's name to getJNDIUri. The URL's handler is bound to
   * this BaseDirContext.
   */
  private void addGetResourceOnlyCheckForAliases(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public URL getResourceOnlyCheckForAliases(String path) {" +
        "    String normPath = " + RequestUtil.class.getName() + ".normalize(path);" +
        "    if (normPath == null) return (null);" +
        "    DirContext resources = context.getResources();" +
        "    if (resources instanceof ProxyDirContext) { resources = ((ProxyDirContext) resources).getDirContext(); }" +
        "    if (resources != null && resources instanceof BaseDirContext) {" +
        "      BaseDirContext baseDirContext = (BaseDirContext) resources;" +
        "      try {" +
        "        String fullPath = context.getPath() + normPath;" +
        "        String hostName = context.getParent().getName();" +
        "        Object result = baseDirContext.checkForAliases(normPath);" +
        "        if (result != null) {" +
        "          URI uri = new URI(\"jndi\", null, \"\", -1," +
        "              getJNDIUri(hostName, fullPath), null, null);" +
        "          return new URL(null, uri.toString()," +
        "              new DirContextURLStreamHandler(baseDirContext));" +
        "        }" +
        "      } catch (javax.naming.NamingException ignored) {" +
        "      } catch (Exception e) {" +
        "        Logger log = LoggerFactory.getLogger(\"Catalina\");" +
        "        log.error(\"getResource failed\", e);" +
        "      }" +
        "    }" +
        "    return null;" +
        "  }", ctClass));
  }


  /**
   * Javassist's addMethod throws when the class already declares the same signature, and that ends
   * the surrounding try in process.
   */
  private void addDummyMethods(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass ctBaseDirContext = cp.get("org.apache.naming.resources.BaseDirContext");
    ctBaseDirContext.addMethod(CtNewMethod.make("public Object checkForAliases(String name) throws javax.naming.NamingException {return (null);}", ctBaseDirContext));
    ctBaseDirContext.addMethod(CtNewMethod.make("public String getRealPathOnlyCheckForAliases(String name) {return (null);}", ctBaseDirContext));
    CtClass ctStandardContext = cp.get("org.apache.catalina.core.StandardContext");
    ctStandardContext.addMethod(CtNewMethod.make("public DirContext getWebappResources() {return (null);}", ctStandardContext));
  }
}
