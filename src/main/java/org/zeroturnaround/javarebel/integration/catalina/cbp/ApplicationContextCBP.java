/*
 * Extends the container's ApplicationContext class. It is made to implement
 * JrWrapperServletContext, with jrGetServletContext returning its facade. Its getRealPath is
 * guarded against a null class loader, and three alias lookup methods are added that query a
 * BaseDirContext directly. The alias methods only compile against stub methods first added to
 * BaseDirContext and StandardContext in the same pool, so addDummyMethods runs before them, and if
 * any step in that sequence throws, the methods after it are not added. The no-argument getContext
 * is made public because the facade's injected __acceptPath calls it.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.catalina.util.RequestUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.JrWrapperServletContext;

/**
 * ApplicationContext bytecode processor which adds jrGetServletContext method.
 */
public class ApplicationContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // Imports are per pool and let the injected sources use short names for the container resource
    // classes.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.naming.resources.BaseDirContext");
    cp.importPackage("org.apache.naming.resources.ProxyDirContext");
    cp.importPackage("org.apache.naming.resources.DirContextURLStreamHandler");
    cp.importPackage("org.apache.naming.resources.Resource");
    cp.importPackage("org.apache.catalina.core.StandardContext");
    cp.importPackage(JrWrapperServletContext.class.getName());

    // The interface, together with the method below, lets code typed against
    // JrWrapperServletContext get the facade from the context.
    ctClass.addInterface(cp.get(JrWrapperServletContext.class.getName()));
    
    // returns the facade of this context
    ctClass.addMethod(CtNewMethod.make(
    "public Object jrGetServletContext() {" +
    "  return getFacade();"+
    "}", ctClass));

    // skip ClassLoader.getResource calls in getRealPath when the class loader is null
    CtMethod m;

    // Containers without getRealPath throw NotFoundException, which is swallowed so the remaining
    // steps still run.
    try {
 	  m = ctClass.getDeclaredMethod("getRealPath");
 	  m.instrument(new ExprEditor() {
 		  public void edit(MethodCall m) throws CannotCompileException {
 			  // Only calls whose declared class is exactly ClassLoader are rewritten; getResource
 			  // calls on other types keep their behaviour.
 			  if ("getResource".equals(m.getMethodName()) && ClassLoader.class.getName().equals(m.getClassName())) {
 				  // $0 is the class loader the call was made on; when it is null the call is
 				  // skipped and yields null instead of throwing NullPointerException.
 				  m.replace(
 					"{" +
 					"  if ($0 == null) {" +
 					"    $_ = null;" +
 					"  }" +
 					"  else {" +
 					"    $_ = $proceed($$);" +
 					"  }" +
 					"}"
 				  );
 			  }
 		  }
 	  });
 	}
 	catch (NotFoundException e) { }

    // These imports provide DirContext, URI, URL and InputStream for the alias methods.
    cp.importPackage("javax.naming.directory");
    cp.importPackage("java.net");
    cp.importPackage("java.io");

    try {
    // Stubs come first so the methods added next compile; a failure here, such as a missing
    // BaseDirContext or a method it already declares, skips all three alias methods.
    addDummyMethods(cp);
    addGetResourceOnlyCheckForAliases(ctClass);
    addGetResourceAsStreamOnlyCheckForAliases(ctClass);
    addGetRealPathOnlyCheckForAliases(ctClass);
    }
    catch (Exception e) {
    	// the alias lookup methods are optional, failures are ignored
    }
    
    try {
    	// The facade's injected __acceptPath calls context.getContext(), so this method has to be
    	// public.
    	ctClass.getDeclaredMethod("getContext", new CtClass[] {}).setModifiers(Modifier.PUBLIC);
    } catch (NotFoundException e) { }
    
  }

	/**
	 * Delegates to BaseDirContext.getRealPathOnlyCheckForAliases on the webapp resources and
	 * returns null when those resources are any other DirContext; getWebappResources compiles
	 * against the stub added to StandardContext.
	 */
	private void addGetRealPathOnlyCheckForAliases(CtClass ctClass) throws CannotCompileException {
		// add getRealPathOnlyCheckForAliases() to the ApplicationContext
		ctClass.addMethod(CtNewMethod.make(" public String getRealPathOnlyCheckForAliases(String path) {" +
			"   DirContext webappResources = context.getWebappResources();" +
			"   if (webappResources instanceof BaseDirContext) {" +
			"     String result = ((BaseDirContext) webappResources).getRealPathOnlyCheckForAliases(path);" +
			"     LoggerFactory.getLogger(\"Catalina\").trace(\"getRealPathOnlyCheckForAliases result: {}\", result);" +
			"     return result;" +
			"   }" +
			"   return null; " +
			"}", ctClass));
	}

	/**
	 * Returns null for a null path, for a path without a leading slash when
	 * GET_RESOURCE_REQUIRE_SLASH is set, and when normalization gives null. Otherwise it unwraps
	 * nested ProxyDirContext layers to the innermost context and streams the aliased entry if it
	 * is a Resource. A NamingException is swallowed silently; any other exception is logged, and
	 * both give null.
	 */
	private void addGetResourceAsStreamOnlyCheckForAliases(CtClass ctClass) throws CannotCompileException {
		// add getResourceAsStreamOnlyCheckForAliases() to the ApplicationContext
		ctClass.addMethod(CtNewMethod.make(
		" public InputStream getResourceAsStreamOnlyCheckForAliases(String path) { " +
		"   if (path == null) return null;" +
		"   if (!path.startsWith(\"/\") && GET_RESOURCE_REQUIRE_SLASH) return null;" +
		"   String normalizedPath = " + RequestUtil.class.getName() + "#normalize(path);" +
		"   if (normalizedPath == null)" +
		"     return null;" +
		"   DirContext resources = context.getResources();" +
		"   while (resources instanceof ProxyDirContext) {" +
		"     resources = ((ProxyDirContext) resources).getDirContext();" +
		"    }" +
		"   if (resources != null && resources instanceof BaseDirContext) {" +
		"     try {" +
		"       BaseDirContext baseDirContext = (BaseDirContext) resources;" +
		"       Object resource = baseDirContext.checkForAliases(normalizedPath);" +
		"       if (resource instanceof org.apache.naming.resources.Resource)" +
		"         return (((org.apache.naming.resources.Resource) resource).streamContent());" +
		"     } catch (javax.naming.NamingException ignored) {" +
		"     } catch (Exception e) {" +
		"       Logger log = LoggerFactory.getLogger(\"Catalina\");" +
		"       log.error(\"getResourceAsStream failed\", e);" +
		"     }" +
		"   }" +
		"   return null; " +
		" }", ctClass));
	}

	/**
	 * Unlike the stream variant, this lookup has no leading-slash check. The URL uses the jndi
	 * scheme with an empty host, the path getJNDIUri(host, context path + normalized path), and a
	 * DirContextURLStreamHandler over the context's resources, as Tomcat's own getResource does.
	 */
	private void addGetResourceOnlyCheckForAliases(CtClass ctClass) throws CannotCompileException {
		// add getResourceOnlyCheckForAliases() to the ApplicationContext
		ctClass.addMethod(CtNewMethod.make(
		"public URL getResourceOnlyCheckForAliases(String path) {" +
		"   String normPath = " + RequestUtil.class.getName() + "#normalize(path);" +
		"   if (normPath == null) return (null);" +
		"   DirContext resources = context.getResources();" +
		"   while (resources instanceof ProxyDirContext) {" +
		"     resources = ((ProxyDirContext) resources).getDirContext();" +
		"   }" +
		"   if (resources != null && resources instanceof BaseDirContext) {" +
		"      BaseDirContext baseDirContext = (BaseDirContext) resources;" +
		"      try {" +
		"        String fullPath = context.getPath() + normPath;" +
		"        String hostName = context.getParent().getName();" +
		"        Object result = baseDirContext.checkForAliases(normPath);" +
		"        if (result != null) {" +
		"          URI uri = new URI(\"jndi\", null, \"\", -1," +
		"              getJNDIUri(hostName, fullPath), null, null);" +
		"          return new URL(null, uri.toString()," +
		"              new DirContextURLStreamHandler(context.getResources()));" +
		"        }" +
		"      } catch (javax.naming.NamingException ignored) {" +
		"      } catch (Exception e) {" +
		"        Logger log = LoggerFactory.getLogger(\"Catalina\");" +
		"        log.error(\"getResource failed\", e);" +
		"      }" +
		"   }" +
		"   return null;" +
		"  }", ctClass));
	}

	/**
	 * Each stub returns null; the stubs exist so the calls made by the alias methods resolve when
	 * those methods are compiled.
	 */
	private void addDummyMethods(ClassPool cp) throws NotFoundException, CannotCompileException {
		// add methods to BaseDirContext & StandardContext that are used in ApplicationContext new methods
		CtClass ctBaseDirContext = cp.get("org.apache.naming.resources.BaseDirContext");
        ctBaseDirContext.addMethod(CtNewMethod.make("public Object checkForAliases(String name) throws javax.naming.NamingException {return (null);}", ctBaseDirContext));
        ctBaseDirContext.addMethod(CtNewMethod.make("public String getRealPathOnlyCheckForAliases(String name) {return (null);}", ctBaseDirContext));

        CtClass ctStandardContext = cp.get("org.apache.catalina.core.StandardContext");
        // getWebappResources is what getRealPathOnlyCheckForAliases calls through the context
        // field.
        ctStandardContext.addMethod(CtNewMethod.make("public DirContext getWebappResources() {return (null);}", ctStandardContext));
	}

}
