/*
 * Does the same for the class's getResponse, routing its original result through
 * RequestIntegrationFactory's wrapServletResponse.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResponseCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod getResponse = ctClass.getDeclaredMethod("getResponse");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.catalina.connector");
    // Keep the original as __getResponse and make getResponse return its wrapped result
    CtMethod getResponseOrigin = CtNewMethod.copy(getResponse, "__getResponse", ctClass, null);
    // The copy is added first so the setBody source below can resolve __getResponse when Javassist
    // compiles it.
    ctClass.addMethod(getResponseOrigin);
    // The copy's name is hardcoded here, so it must match the name given to copy above.
    String code = "return RequestIntegrationFactory.getInstance().wrapServletResponse(__getResponse($$));";
    getResponse.setBody(code);
  }
}
