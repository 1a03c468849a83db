/*
 * Rewrites the class's own getRequest so each call returns its original result passed through
 * RequestIntegrationFactory's wrapServletRequest, keeping the original body callable under a
 * prefixed name.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class RequestCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod getRequest = ctClass.getDeclaredMethod("getRequest");
    // These imports let the injected source string name RequestIntegrationFactory without its
    // package.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.catalina.connector");
    // Keep the original as __getRequest and make getRequest return its wrapped result
    CtMethod getRequestOrigin = CtNewMethod.copy(getRequest, "__" + getRequest.getName(), ctClass, null);
    ctClass.addMethod(getRequestOrigin);
    // The copy is added first because this body calls it when compiled; $$ forwards all of
    // getRequest's arguments unchanged.
    String code = "return RequestIntegrationFactory.getInstance().wrapServletRequest(" + getRequestOrigin.getName() + "($$));";
    getRequest.setBody(code);
  }
}
