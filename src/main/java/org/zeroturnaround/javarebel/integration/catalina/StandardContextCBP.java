/*
 * Rewrites a servlet context class's bytecode with Javassist as it loads. process first locates
 * the start method, then patches it only when a Liferay Portal class is visible in the pool. It
 * then hooks addResourceJarUrl, guards getMetaInfResource and adds a getWebappResources accessor.
 * Missing optional methods are skipped, but lacking both start methods aborts processing.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 *
 * Instruments Catalina's StandardContext class to register additional web resources.
 *
 */
public class StandardContextCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the source snippets compiled below use unqualified names, so they must
		// precede every insert and make call.
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("javax.naming.directory.DirContext");
		CtMethod startMethod = getStart(ctClass);
		fixLiferayResources(cp, startMethod);
		registerAdditionalResources(ctClass);
		try {
			CtMethod m = ctClass.getDeclaredMethod("getMetaInfResource");
			// Runs before the original body and returns null while the loader has no class loader
			// yet.
			m.insertBefore("{  if (getLoader().getClassLoader() == null)    return null;}");
		} catch(NotFoundException ex) {
		}				

		try {
			// Failure, for example a duplicate method or no webappResources field, is swallowed
			// and leaves the class without the accessor.
			ctClass.addMethod(CtMethod.make("public DirContext getWebappResources() {  return webappResources;}", ctClass));
		} catch (Exception e) {
		}				
	}

	private CtMethod getStart(CtClass ctClass) throws NotFoundException {
			CtMethod result;
			try {
					result = ctClass.getDeclaredMethod("start");
			} catch (NotFoundException e) {
					// If startInternal is also absent, NotFoundException propagates out of
					// process.
					result = ctClass.getDeclaredMethod("startInternal");
			}
			return result;
	}

	private void fixLiferayResources(ClassPool cp, CtMethod startMethod) throws CannotCompileException {
		// only applied when Liferay is present
		try {
			cp.get("com.liferay.portal.util.Portal");
		} catch (NotFoundException e) {
			// not liferay, no fixes needed
			return;
		}
		startMethod.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if ("postWorkDirectory".equals(m.getMethodName())) {
					// $proceed($$) performs the original postWorkDirectory call with its arguments
					// first. Registration then happens with a null URL.
					m.replace("{  $proceed($$);  if (context != null && context.getFacade() instanceof RebelServletContext) {    RebelServletContext sc = (RebelServletContext) context.getFacade();    ServletIntegrationFactory.getInstance().registerAdditionalWebResources(sc, (java.net.URL) null);  }}");
				}
			}
		});
	}

	/**
	 * Registers added resource jar URLs as additional web resources.
	 */
	 private void registerAdditionalResources(CtClass ctClass) throws CannotCompileException {
		 try {
			 CtMethod addResourceJarUrl = ctClass.getDeclaredMethod("addResourceJarUrl");
			 // insertAfter runs after a normal return, and $1 is the jar URL passed in.
			 addResourceJarUrl.insertAfter("{  if (getServletContext() instanceof RebelServletContext) {    RebelServletContext sc = (RebelServletContext) getServletContext();    ServletIntegrationFactory.getInstance().registerAdditionalWebResources(sc, $1);  }}");
		 } catch (NotFoundException nfe) {}
	 }



}
