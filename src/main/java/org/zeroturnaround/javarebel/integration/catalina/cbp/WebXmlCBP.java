package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Lets a new mapping for a pattern replace one owned by the servlet named "default"; patterns
 * mapped to other servlets are not touched. Fails when addServletMapping is absent.
 */
public class WebXmlCBP extends CacheAwareJavassistClassBytecodeProcessor  {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("addServletMapping");
    method.insertBefore(
        // an existing mapping to the servlet named "default" is dropped before the new one is added
        "String registeredServletName = servletMappings.get($1);" +
        "if (\"default\".equals(registeredServletName)) {" +
        "  servletMappings.remove($1);" +
    "}");
  }
}
