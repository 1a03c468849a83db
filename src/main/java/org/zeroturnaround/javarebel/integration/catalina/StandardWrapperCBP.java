/*
 * Rewrites the bytecode of the processed class so that its isServletAllowed method first checks
 * whether its first argument's runtime class is exactly the HTML manager servlet class, and if so
 * logs it and returns true. A class that declares no such method is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StandardWrapperCBP extends JavassistClassBytecodeProcessor {

  private static final String HTML_MANAGER_SERVLET_CLASS_NAME = "org.apache.catalina.manager.HTMLManagerServlet";

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Lets the inserted source refer to LoggerFactory without its package name.
    cp.importPackage("org.zeroturnaround.javarebel");

    // Always allow the HTML manager servlet.
    CtMethod isServletAllowed = null;
    try {
      isServletAllowed = ctClass.getDeclaredMethod("isServletAllowed");
    }
    catch (NotFoundException e) {
      // Method not present, nothing to patch
    }
    if (isServletAllowed != null) {
      isServletAllowed.insertBefore("if (\"" + HTML_MANAGER_SERVLET_CLASS_NAME + "\".equals($1.getClass().getName())) {" +
        "  LoggerFactory.getInstance().log(\"Allowing serlvet \" + $1);" +
        "  return true;" +
        "}");
    }
  }
}
