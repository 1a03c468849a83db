/*
 * Wraps the valve's invoke method, and event when declared, so each request passes through the
 * rebel request integration before the original body runs, which moves to a __invoke or __event
 * copy. If the host valve integration already fired for this request, the wrapper calls the copy
 * directly, so the callbacks do not fire twice. Otherwise it may end the request through
 * fireRawRequest or a redirect. If not, it runs the copy between fireBeforeRequest and
 * fireRequestFinally.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StandardContextValveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // Static logger used by the redirect branch of the wrapper.
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Catalina\");", ctClass));
    // the event method is optional, invoke is always patched
    process(cp, ctClass, ctClass.getDeclaredMethod("invoke"));
    CtMethod m = null;
    try {
      m = ctClass.getDeclaredMethod("event");
    } catch (NotFoundException e) { }
    if (m != null) {
      process(cp, ctClass, m);
    }
  }
  private void process(ClassPool cp, CtClass ctClass, CtMethod m) throws Exception {
    String methodName = "__" + m.getName();
    // When a request is short-circuited, int-returning methods answer the constant 2 and void
    // methods get a bare "return ;".
    String returnValue = "";
    if (CtClass.intType.equals(m.getReturnType())) {
      returnValue = "2";
    }
    CtMethod copyMethod = CtNewMethod.copy(
      m,
      methodName,
      ctClass,
      null
    );
    ctClass.addMethod(copyMethod);
    // The finally block calls exitPotentialRedirect whether the raw-request check or the redirect
    // check returned early or neither did. The body assumes $1 is a request whose getContext gives
    // a Catalina Context, and that $2 is the response.
    m.setBody(
      "{" +
      "  if (org.zeroturnaround.javarebel.integration.catalina.RequestIntegrationHelper#isIntegrationFired()) {" +
      "    return " + methodName + "($$);" +
      "  }" +
      "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
      "  org.apache.catalina.Context context = (org.apache.catalina.Context)$1.getContext();" +
      "  RebelServletContext __sc = context.getServletContext();" +
      "  if (__sc instanceof org.apache.catalina.core.ApplicationContext) {" +
      "     __sc = ((org.apache.catalina.core.ApplicationContext) __sc).getFacade();" +
      "  } " +

      "  try {" +
      "    if (!org.zeroturnaround.javarebel.integration.catalina.RequestIntegrationHelper#isRawFired() && " +
      "      __ri.fireRawRequest(__sc, $1, $2)) {" +
      "      return " + returnValue + ";" +
      "    }" +
      "    if (org.zeroturnaround.javarebel.integration.util.ServletAddingUtil#shouldRedirect() && $2 instanceof RebelHttpServletResponse) {" +
      "      RebelHttpServletResponse resp = (RebelHttpServletResponse) $2;" +
      "      RebelHttpServletRequest req = (RebelHttpServletRequest) $1;" +
      "      String location = req.getRequestURI() +" +
      "        (req.getQueryString() != null ? \"?\" + req.getQueryString() : \"\");" +
                  // 307 is a temporary redirect that keeps the request method
      "      resp.setStatus(307);" +
      "      resp.setHeader(\"Location\", resp.encodeRedirectURL(location));" +
      "      jrLog.info(\"Redirecting request as servlets or other such mappings may have changed\");" +
      "      return " + returnValue + ";" +
      "    }" +
      "  }" +
      "  finally {" +
      "    org.zeroturnaround.javarebel.integration.util.ServletAddingUtil#exitPotentialRedirect();" +
      "  }" +
      " __ri.fireBeforeRequest(__sc); " +
      "  try {" +
      "    return " + methodName + "($$);" +
      "  }" +
      "  finally {" +
      "    __ri.fireRequestFinally(__sc);" +
      "  } " +
      "}"
    );
  }
}
