/*
 * Instruments host valve methods so that the rebel before-request callback fires just before the
 * container's request-initialized event, and the finally callback fires after the destroyed event
 * or after session access. A flag held by RequestIntegrationHelper marks that the integration
 * fired. It keeps these hooks from firing twice, and the context valve wrapper reads it to skip
 * its own callbacks. If the Context interface declares neither event method, the class is left
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class StandardHostValveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // Without either event method there is no call to hook, so only a log line is written.
    if (!JavassistUtil.hasDeclaredMethod(cp, "org.apache.catalina.Context", "fireRequestInitEvent")
        && !JavassistUtil.hasDeclaredMethod(cp, "org.apache.catalina.Context", "fireRequestInitializedEvent")) {
      LoggerFactory.getLogger("Catalina").log("StandardHostValve not instrumented");
      return;
    }
    // __fireRequestFinally does nothing unless the flag is set, and it clears the flag before
    // firing. If a destroy event and then an ACCESS_SESSION read both run in one request, only the
    // first one fires fireRequestFinally.
    ctClass.addMethod(CtNewMethod.make(
      "private void __fireRequestFinally(RebelServletContext  sc) {" +
      "  if (org.zeroturnaround.javarebel.integration.catalina.RequestIntegrationHelper#isIntegrationFired()) {" +
      "    org.zeroturnaround.javarebel.integration.catalina.RequestIntegrationHelper#setIntegrationFired(null);" +
      "    RequestIntegrationFactory.getInstance().fireRequestFinally(sc);" +
      "  }" +
      "}"
      , ctClass));
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      String methodName = methods[i].getName();
      // Matches by name, so every overload of these four methods is processed.
      if (methodName.equals("invoke") || methodName.equals("event") || methodName.equals("postInvoke") || methodName.equals("preInvoke")) {
        processEvents(cp, methods[i]);
      }
    }
  }

  private void processEvents(ClassPool cp, CtMethod m) throws Exception {
    // __sc is filled at method entry from the request's context and stays null when there is none;
    // the replaced calls read it later in the same method.
    m.addLocalVariable("__sc", cp.get(RebelServletContext.class.getName()));
    m.insertBefore("__sc = null;" +
      "org.apache.catalina.Context context = (org.apache.catalina.Context)$1.getContext();" +
      "if (context != null) " +
      "  __sc = (RebelServletContext) context.getServletContext();");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("fireRequestInitEvent".equals(m.getMethodName()) ||
          "fireRequestInitializedEvent".equals(m.getMethodName())) {
          m.replace(
            "{" +
              "  if (!org.zeroturnaround.javarebel.integration.catalina.RequestIntegrationHelper#isIntegrationFired()) {" +
              "    org.zeroturnaround.javarebel.integration.catalina.RequestIntegrationHelper#setIntegrationFired(Boolean.TRUE);" +
              "    RequestIntegrationFactory.getInstance().fireBeforeRequest(__sc);" +
              "  }" +
              "  $_ = $proceed($$);" +
              "}"
          );
        } else if ("fireRequestDestroyEvent".equals(m.getMethodName()) ||
          "fireRequestDestroyedEvent".equals(m.getMethodName())) {
          m.replace(proceedThenFireRequestFinally());
        } else if ("getAlwaysAccessSession".equals(m.getMethodName())) {
          m.replace(proceedThenFireRequestFinally());
        }
      }
      public void edit(FieldAccess f) throws CannotCompileException {
        // Reads of an ACCESS_SESSION field get the same treatment.
        if ("ACCESS_SESSION".equals(f.getFieldName())) {
          f.replace(proceedThenFireRequestFinally());
        }
      }

      private String proceedThenFireRequestFinally() {
        return "{  $_ = $proceed($$);  __fireRequestFinally(__sc); } ";
      }
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Both flags decide whether the class is changed at all, so they form the cache key.
    return CachingPolicy.keyOnFlags(
        JavassistUtil.hasDeclaredMethod(cp, "org.apache.catalina.Context", "fireRequestInitEvent"),
        JavassistUtil.hasDeclaredMethod(cp, "org.apache.catalina.Context", "fireRequestInitializedEvent")
    );
  }
}
