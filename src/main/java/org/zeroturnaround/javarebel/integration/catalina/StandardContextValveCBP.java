/*
 * Rewrites a Catalina valve class with Javassist as it loads, so that each request first passes
 * through request-integration hooks. The "invoke" method, and "event" when the class declares one,
 * is copied under a "__" prefix. Its body is then replaced with a wrapper that handles the raw
 * request, may redirect, and fires before and finally hooks around a call to the copy.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ServletAddingUtil;

public class StandardContextValveCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source below use short names such as
    // RequestIntegrationFactory, RebelServletContext and HttpServletResponse.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("javax.servlet.http");
    // getDeclaredMethod throws NotFoundException, so a class without "invoke" fails processing,
    // while a missing "event" is caught and skipped.
    process(cp, ctClass, ctClass.getDeclaredMethod("invoke"));
    
    CtMethod m = null;
    try {
      m = ctClass.getDeclaredMethod("event");
    } catch (NotFoundException e) {}
    if (m != null)
      process(cp, ctClass, m);
  }
  
  // Keeps the original method under a "__" prefix and wraps it with the request integration hooks
  private void process(ClassPool cp, CtClass ctClass, CtMethod m) throws Exception { String methodName = "__" + m.getName();
    
    // The empty value makes the wrapper's early returns plain "return;" in void methods, and
    // int-returning methods return 2 instead.
    String returnValue = "";
    if (CtClass.intType.equals(m.getReturnType())) {
      returnValue = "2";
    }
    
    // The copy is added before setBody so that the wrapper's calls to the "__" name compile
    // against the original body.
    CtMethod copyMethod = CtNewMethod.copy(m, methodName, ctClass, null);
    ctClass.addMethod(copyMethod);
    
    // If integration already fired, the original runs directly. exitPotentialRedirect sits in a
    // finally block, so the redirect mark is cleared on early return or exception. The redirect
    // target is the request URI plus any query string, for example /app/x?a=1.
    m.setBody("{  if (" + RequestIntegrationHelper.class.getName() + ".isIntegrationFired()) {" + "    return " + methodName + "($$);" + "  }" + "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" + "  org.apache.catalina.Context context = (org.apache.catalina.Context)$1.getContext();" + "  RebelServletContext __sc = context.getServletContext();" + "  if (__sc instanceof org.apache.catalina.core.ApplicationContext) { " + "    __sc = ((org.apache.catalina.core.ApplicationContext) __sc).getFacade();" + "  } " + "  " + ServletAddingUtil.class.getName() + ".markPotentialRedirect();" + "  try {" + "    if (!" + RequestIntegrationHelper.class.getName() + ".isRawFired() && __ri.fireRawRequest(__sc, $1, $2)) {" + "      return " + returnValue + ";" + "    }" + "    if (" + ServletAddingUtil.class.getName() + ".shouldRedirect() && $2 instanceof HttpServletResponse) {" + "      HttpServletResponse resp = (HttpServletResponse) $2;" + "      HttpServletRequest req = (HttpServletRequest) $1;" + "      resp.sendRedirect(resp.encodeRedirectURL(req.getRequestURI() + (req.getQueryString() == null ? \"\" : \"?\" + req.getQueryString())));" + "      return " + returnValue + ";" + "    }" + "  }" + "  finally {" + "  " + ServletAddingUtil.class.getName() + ".exitPotentialRedirect();" + "  }" + "  __ri.fireBeforeRequest(__sc);" + "  try {" + "    return " + methodName + "($$);" + "  }" + "  finally {" + "    __ri.fireRequestFinally(__sc);" + "  }" + "}");
  }
}
