/*
 * Rewrites a Catalina standard context class with Javassist so that a rebel servlet context is
 * registered during start, unregistered around stop, and told about extra web resource locations
 * such as resource jars, directory contexts and class loader jars. process adds the jrLog field
 * first, because later injected snippets log through it. It then finds the start method once and
 * hands it to each editor that rewrites calls inside it. It also turns off built-in reloading for
 * rebel contexts, adds configureFilter through JrContext and exposes webappResources, and it skips
 * a hook through a caught NotFoundException when its target method is absent.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.catalina.JrContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StandardContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names; both
    // org.apache.tomcat.util.descriptor.web and org.apache.catalina.deploy are listed so the
    // filter definition type in configureFilter resolves from whichever exists.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("javax.naming.directory.DirContext");
    cp.importPackage("org.apache.naming.resources");
    cp.importPackage("java.net");
    cp.importPackage("java.io.File");
    cp.importPackage("org.apache.tomcat.util.descriptor.web");
    cp.importPackage("org.apache.catalina.deploy");
    cp.importPackage("org.apache.catalina.core");
    // The field has to exist before any snippet that references jrLog is compiled into the class,
    // so this line stays ahead of every hook below.
    ctClass.addField(CtField.make("private final Logger jrLog = LoggerFactory.getLogger(\"Catalina\");", ctClass));
    // getStart throws NotFoundException when neither start nor startInternal is declared, which
    // aborts the whole process call.
    CtMethod startMethod = getStart(ctClass);
    fixLiferayResources(cp, startMethod);
    registerAdditionalResources(ctClass);
    registerAdditionalResourcesGlassfish(ctClass, startMethod);
    registerAdditionalResourcesFromDirContext(ctClass);
    disableReloading(ctClass);
    addFilterConfiguration(cp, ctClass);
    try {
      // While the loader has no class loader yet, getMetaInfResource answers null instead of
      // running its body.
      CtMethod m = ctClass.getDeclaredMethod("getMetaInfResource");
      m.insertBefore("{" +
          "  if (getLoader().getClassLoader() == null) {" +
          "    return null;" +
          "}}");
    } catch (NotFoundException e) {
    }
    try {
      // Any failure here, such as a missing webappResources field, leaves the class without this
      // accessor and is not reported.
      ctClass.addMethod(CtMethod.make("public DirContext getWebappResources() {" +
          "  return webappResources;" +
          "}", ctClass));
    } catch (Exception e) {
    }
    registerServletContext(startMethod);
    // A failure while wrapping stop is logged rather than thrown, so the changes already made to
    // the class are kept.
    try {
      unregisterServletContext(ctClass);
    } catch (Exception e) {
      LoggerFactory.getLogger("Catalina-Base").error(e);
    }
  }

  /**
   * The filter definition type is read from the second parameter of the first declared
   * ApplicationFilterConfig constructor rather than named, so the cast in configureFilter matches
   * whatever class that constructor takes; the constructor must have at least two parameters.
   * configureFilter holds the filterConfigs lock and replaces any config stored under the same
   * filter name. A Throwable from building the config is logged and the map is left unchanged.
   */
  private void addFilterConfiguration(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrContext.class.getName()));
    CtClass afc = cp.get("org.apache.catalina.core.ApplicationFilterConfig");
    String filterDefType = afc.getDeclaredConstructors()[0].getParameterTypes()[1].getName();
    ctClass.addMethod(CtMethod.make("public void configureFilter(Object filterDef) {" +
        "  synchronized (filterConfigs) {" +
        "    " + filterDefType  + " def = (" + filterDefType + ") filterDef;" +
        "    try {" +
        "      ApplicationFilterConfig filterConfig = new ApplicationFilterConfig(this, def);" +
        "      filterConfigs.put(def.getFilterName(), filterConfig);" +
        "    }" +
        "    catch (Throwable t) {" +
        "      jrLog.errorEcho(\"Failed to configure filter \" + def, t);" +
        "    }" +
        "  }" +
        "}", ctClass));
  }

  /**
   * Both patches sit in one try, so when reload is missing, getReloadable is not patched either.
   * Contexts whose facade is not a RebelServletContext keep their normal reloading.
   */
  private void disableReloading(CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredMethod("reload").insertBefore("" +
          "if (context != null && context.getFacade() instanceof RebelServletContext) {" +
          "  jrLog.info(\"Built-in tomcat reloading is disabled for context {}\", context);" +
          "  return;" +
          "}");
      ctClass.getDeclaredMethod("getReloadable").insertBefore("" +
          "if (context != null && context.getFacade() instanceof RebelServletContext) {" +
          "  return false;" +
          "}");
    } catch (NotFoundException e) {
    }
  }

  /**
   * Prefers start and falls back to startInternal; if neither exists, the second lookup's
   * NotFoundException propagates.
   */
  private CtMethod getStart(CtClass ctClass) throws NotFoundException {
    CtMethod result;
    try {
      result = ctClass.getDeclaredMethod("start");
    } catch (NotFoundException e) {
      result = ctClass.getDeclaredMethod("startInternal");
    }
    return result;
  }

  /**
   * Same lookup order as getStart, for stop and stopInternal.
   */
  private CtMethod getStop(CtClass ctClass) throws NotFoundException {
    CtMethod result;
    try {
      result = ctClass.getDeclaredMethod("stop");
    } catch (NotFoundException e) {
      result = ctClass.getDeclaredMethod("stopInternal");
    }
    return result;
  }

  /**
   * Runs only when the Portal class looked up below is in the pool. In start, the first call to
   * either postWorkDirectory or getCharsetMapper is left alone, and every later call to either
   * gets a null-URL resource registration after it returns. Example: getCharsetMapper,
   * postWorkDirectory, getCharsetMapper leaves the first call as is and patches the second and
   * third.
   */
  private void fixLiferayResources(ClassPool cp, CtMethod startMethod) throws CannotCompileException {
    try {
      cp.get("com.liferay.portal.util.Portal");
    } catch (NotFoundException e) {
      return;
    }
    startMethod.instrument(new ExprEditor() {
      // The flag lives in the editor instance, so it counts calls across the single pass over
      // start.
      boolean eitherPostWorkDirectoryOrGetCharsetMapperCalled = false;
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("postWorkDirectory".equals(methodName) || "getCharsetMapper".equals(methodName)) {
          if (!eitherPostWorkDirectoryOrGetCharsetMapperCalled) {
            eitherPostWorkDirectoryOrGetCharsetMapperCalled = true;
          } else {
            m.replace("{" +
                "  $_ = $proceed($$);" +
                "  if (context != null && context.getFacade() instanceof RebelServletContext) {" +
                "    RebelServletContext sc = (RebelServletContext) context.getFacade();" +
                "    ServletIntegrationFactory.getInstance().registerAdditionalWebResources(sc, (java.net.URL) null);" +
                "}}");
          }
        }
      }
    });
  }

  private void registerAdditionalResources(CtClass ctClass) throws CannotCompileException {
    try {
      // After addResourceJarUrl returns, its first argument is passed on as an additional web
      // resource URL.
      ctClass.getDeclaredMethod("addResourceJarUrl").insertAfter("{" +
          "  if (getServletContext() instanceof RebelServletContext) {" +
          "    RebelServletContext sc = (RebelServletContext) getServletContext();" +
          "    ServletIntegrationFactory.getInstance().registerAdditionalWebResources(sc, $1);" +
          "}}");
    } catch (NotFoundException e) { }
  }

  private void registerAdditionalResourcesFromDirContext(CtClass ctClass) {
    try {
      // modify addResourcesDirContext
      CtMethod method = ctClass.getDeclaredMethod("addResourcesDirContext");
      // A BaseDirContext argument's docBase path becomes a file URL. The injected try means a bad
      // path is only logged and addResourcesDirContext still completes.
      method.insertAfter("try {" +
          "  if($1 instanceof BaseDirContext && context != null && context.getFacade() instanceof RebelServletContext) { " +
          "    RebelServletContext sc = (RebelServletContext) context.getFacade();" +
          "    URL url = new File(((BaseDirContext)$1).getDocBase()).toURI().toURL();" +
          "    ServletIntegrationFactory.getInstance().registerAdditionalWebResources(sc, url);" +
          "}} catch(Exception e) {" +
          "  jrLog.error(e);" +
          "}"
      );
    } catch (NotFoundException e) { } catch (Exception e) {
      // Compile failures of the snippet are logged and not rethrown, so process continues.
      LoggerFactory.getLogger("Catalina").error(e);
    }
  }

  /**
   * Applies only when the class declares getClassLoader. The added helper returns early unless the
   * loader's class name has the prefix checked in the snippet, and it casts that loader to
   * URLClassLoader. It registers each URL ending in ".jar" and only traces the others; for
   * example, lib/a.jar is registered while classes/ is skipped.
   */
  private void registerAdditionalResourcesGlassfish(CtClass ctClass, CtMethod startMethod) throws CannotCompileException {
    try {
      ctClass.getDeclaredMethod("getClassLoader");
    } catch (NotFoundException e) {
      return;
    }
    ctClass.addMethod(CtNewMethod.make("" +
        "private void __regAdditionalGf() {" +
        "  if (context != null && context.getFacade() instanceof RebelServletContext) {" +
        "    RebelServletContext sc = (RebelServletContext) context.getFacade();" +
        "    ClassLoader cl = getClassLoader();" +
        "    if (!cl.getClass().getName().startsWith(\"org.glassfish.\"))" +
        "      return;" +
        "    URL[] urls = ((URLClassLoader) cl).getURLs();" +
        "    for (int i = 0; i < urls.length; i++) {" +
        "      if (urls[i].toString().endsWith(\".jar\")) {" +
        "        ServletIntegrationFactory.getInstance().registerAdditionalWebResources(sc, urls[i]);" +
        "      }" +
        "      else {" +
        "        jrLog.trace(\"Skip for extra paths : {}\", urls[i]);" +
        "}}}}", ctClass));
    // Every postResources call inside start is preceded by the helper call.
    startMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("postResources".equals(m.getMethodName())) {
          m.replace("{" +
              "  __regAdditionalGf();" +
              "  $proceed($$);" +
          "}");
        }
      }
    });
  }

  private void registerServletContext(CtMethod startMethod) throws CannotCompileException {
    // A one-element array gives the anonymous editor a mutable flag that survives across its edit
    // calls.
    final boolean[] registeredServletContext = new boolean[] { false };
    startMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("bindThread".equals(m.getMethodName()) && !registeredServletContext[0]) {
          // only the first bindThread call registers the servlet context
          registeredServletContext[0] = true;
          m.replace("{" +
              "  if (context != null && context.getFacade() instanceof RebelServletContext) {" +
              "    RebelServletContext sc = (RebelServletContext) context.getFacade();" +
              "    ServletIntegrationFactory.getInstance().registerServletContext(sc);" +
              "  }" +
          "  $_ = $proceed($$);}");
        }
      }
    });
  }

  /**
   * The original stop body moves into __stop, and stop becomes a wrapper. The wrapper reads the
   * rebel facade before __stop runs and unregisters it in finally, so unregistration happens even
   * when stopping throws.
   */
  private void unregisterServletContext(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // get stop
    CtMethod method = getStop(ctClass);
    ctClass.addMethod(CtNewMethod.copy(
        method,
        "__stop",
        ctClass,
        null));
    method.setBody("{ " +
        " RebelServletContext sc=null; " +
        " if (context != null && context.getFacade() instanceof RebelServletContext) {" +
        "   sc = (RebelServletContext) context.getFacade();" +
        " }" +
        "   try {   $0.__stop($$); } " +
        "   finally {   " +
        "     if (sc != null) {" +
        "         ServletIntegrationFactory.getInstance().unregisterServletContext(sc);" +
        "     }" +
        " } " +
        "}");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Whether the fixLiferayResources hook is applied depends on this class being present, so
    // cached bytecode is keyed on it.
    return CachingPolicy.keyOnClasses(cp, "com.liferay.portal.util.Portal");
  }
}
