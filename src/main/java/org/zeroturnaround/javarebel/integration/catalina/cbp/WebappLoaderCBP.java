/*
 * Makes two independent edits to the webapp loader, and each is skipped if its method is missing.
 * In the no-argument setRepositories, ServletContext.getRealPath calls, javax or jakarta, go
 * through the integration's getTransparentRealPath instead. In setClassPath, each getURLs result
 * is combined with the rebel URLs for that loader.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebappLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
	
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
			throws Exception {
		try {
			CtMethod m = ctClass.getDeclaredMethod("setRepositories", new CtClass[0]);
			m.instrument(new ExprEditor() {
				public void edit(MethodCall m) throws CannotCompileException {
					if ((m.getClassName().equals("javax.servlet.ServletContext") || m.getClassName().equals("jakarta.servlet.ServletContext"))
							&& m.getMethodName().equals("getRealPath")) {
						m.replace("{" +
								"  org.zeroturnaround.javarebel.ServletIntegration integration = org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance();" +
								"  $_ = integration.getTransparentRealPath((org.zeroturnaround.javarebel.RebelServletContext) $0, $1);" +
								"}");
					}
				}
			});
		} catch (NotFoundException e) {
		}
		try {
      // The imports come after the first edit; they are needed only for the short names in the
      // setClassPath snippet.
      cp.importPackage("java.net");
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.util");
      CtMethod m = ctClass.getDeclaredMethod("setClassPath");
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getURLs".equals(m.getMethodName())) {
            // A null answer from getRebelURLs leaves the original array untouched; otherwise
            // ResourceUtil.concat receives the rebel URLs first and the original result second.
            m.replace("{" +
                "  URL[] result = $proceed($$);" +
                "  Integration integration = IntegrationFactory.getInstance();" +
                "  URL[] urls = integration.getRebelURLs($0, false);" +
                "  if (urls != null) {" +
                "    result = ResourceUtil.concat(urls, result);" +
                "  }" +
                "  $_ = result;" +
                "}");
          }
        }
      });
    } catch (NotFoundException e) { }
	}
}
