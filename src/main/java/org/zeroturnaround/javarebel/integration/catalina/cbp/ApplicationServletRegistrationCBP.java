/*
 * Rewrites a class's bytecode so that calls it makes to its own checkState method only run when
 * WebConfigReloader reports no reload in progress. process walks the class's declared methods and
 * uses a Javassist ExprEditor to rewrite each matching call site in place.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.catalina.WebConfigReloader;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Skips the registration's own checkState calls while the web configuration is being reloaded.
 */
public class ApplicationServletRegistrationCBP extends CacheAwareJavassistClassBytecodeProcessor {
	
	
	public void process(ClassPool cp, ClassLoader classLoader, final CtClass ctClass) throws Exception {

		// Constructors and inherited methods are not included here, so checkState calls inside
		// them stay unguarded.
		CtMethod[] methods = ctClass.getDeclaredMethods();
		
		for (CtMethod m : methods) {
			m.instrument(new ExprEditor() {
				public void edit(MethodCall call) throws CannotCompileException {
					if ("checkState".equals(call.getMethodName())) {
						// Call sites whose target type is another class are left unchanged, even
						// when that method is also named checkState.
						if(call.getClassName().equals(ctClass.getName())) {
							// checkState only runs when no reload is in progress
							call.replace("if (!" +WebConfigReloader.class.getName() + ".isReloadInProgress()) { " +
									" $proceed($$);" +
									"}");
						}
					}
				}
			});
		}
		
		
		

	}

}
