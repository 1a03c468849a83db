package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResponseCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod getRequest = ctClass.getDeclaredMethod("getResponse");
    // These imports let the unqualified RequestIntegrationFactory in the body source resolve.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.catalina.connector");
    // Keep the original as __getResponse and make getResponse return its wrapped result
    CtMethod getRequestOrigin = CtNewMethod.copy(getRequest, "__getResponse", ctClass, null);
    ctClass.addMethod(getRequestOrigin);
    // This hard-coded name must match the copy added above, and $$ passes every original argument
    // through.
    String code = "return RequestIntegrationFactory.getInstance().wrapServletResponse(__getResponse($$));";
    getRequest.setBody(code);
  }
}
