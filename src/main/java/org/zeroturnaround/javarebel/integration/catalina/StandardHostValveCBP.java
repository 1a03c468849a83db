/*
 * Rewrites a Catalina host valve class with Javassist so that request lifecycle points reach the
 * rebel request integration. process first checks that the Context type declares a request-init
 * method under either naming scheme, and if neither exists it logs and leaves the class unchanged.
 * It then adds a __fireRequestFinally helper, and each invoke or event method is kept under a "__"
 * copy while its body becomes a wrapper that can short-circuit raw requests. Matching methods also
 * get a local __sc context, and their request-init, request-destroy and ACCESS_SESSION points are
 * wrapped to fire before-request and request-finally.
 */
package org.zeroturnaround.javarebel.integration.catalina;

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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StandardHostValveCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source strings name RebelServletContext, RequestIntegrationFactory and
    // RequestIntegration without package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      CtClass contextClass = cp.get("org.apache.catalina.Context");
      try {
        contextClass.getDeclaredMethod("fireRequestInitEvent");
      } catch (Exception e) {
        // Fall back to the *Initialized / *Destroyed event names
        contextClass.getDeclaredMethod("fireRequestInitializedEvent");
      }
    } catch (Exception e) {
      LoggerFactory.getLogger("Catalina").log("StandardHostValve not instrumented");
      return;
    }

    // Clears the integration flag before firing, so whichever of the destroy event, ACCESS_SESSION
    // read or invoke finally reaches it first fires request-finally and later calls do nothing
    // until the flag is set again.
    ctClass.addMethod(CtNewMethod.make(
      "private void __fireRequestFinally(RebelServletContext  sc) { "
      + " if (" + requestIntegrationHelperName() + ".isIntegrationFired()) {"
      + "    " + requestIntegrationHelperName() + ".setIntegrationFired(null);"
      + "    RequestIntegrationFactory.getInstance().fireRequestFinally(sc);"
      + "  }"
      + "}", ctClass));

    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals("invoke") || methods[i].getName().equals("event")) {
        // processEvents must edit the method before processInvoke copies it, so the "__" copy
        // carries the instrumented init and destroy calls while the original body is replaced by
        // the wrapper.
        processEvents(cp, methods[i]);
        processInvoke(ctClass, methods[i]);
      }

      if (methods[i].getName().equals("postInvoke") || methods[i].getName().equals("preInvoke")) {
        processEvents(cp, methods[i]);
      }

      // Inserted after processEvents, so this check runs ahead of the __sc setup; a request marked
      // raw by the invoke wrapper skips the rest of postInvoke.
      if (methods[i].getName().equals("postInvoke")) {
        // Skip post-processing for requests that were handled as raw requests
        methods[i].insertBefore("org.apache.catalina.Context context = (org.apache.catalina.Context) $1.getContext();" +
                                "if (context != null) {" +
                                "  javax.servlet.ServletContext __sc = context.getServletContext();" +
                                "  if (__sc != null && $1.getNote(\"__jrRaw\") != null) {" +
                                "    return;" +
                                "  }" +
                                "}");
      }
    }
  }

  private void processInvoke(CtClass ctClass, CtMethod m) throws Exception {
    // For example, invoke is copied as __invoke and the wrapper delegates to it.
    String methodName = "__" + m.getName();
    // Methods returning int return 2 when a raw request was handled, others return nothing
    String returnValue = "";
    // An int-returning method gets "return 2;" on a raw request, while a void one gets a bare
    // "return ;", which Javassist accepts for void.
    if (CtClass.intType.equals(m.getReturnType())) {
      returnValue = "2";
    }
    CtMethod copyMethod = CtNewMethod.copy(m, methodName, ctClass, null);
    ctClass.addMethod(copyMethod);

    // $1 is the request, $2 the response, and $$ all arguments. With no context or servlet
    // context, the untouched copy runs. A raw request gets a __jrRaw note on the request, so its
    // postInvoke returns early. The finally clears the raw flag and fires request-finally even
    // when the copy throws.
    m.setBody("{" +
              "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
              "  org.apache.catalina.Context context = (org.apache.catalina.Context)$1.getContext();" +
              "  if (context == null)" +
              "    return " + methodName + "($$);" +
              "  RebelServletContext __sc = (RebelServletContext) context.getServletContext();" +
              "  if (__sc == null)" +
              "    return " + methodName + "($$);" +
              "  if (__ri.fireRawRequest(__sc, $1, $2)) {" +
              "    $1.setNote(\"__jrRaw\", Boolean.TRUE);" +
              "    return " + returnValue + ";" +
              "  }" +
              "  try {" +
              "    " + requestIntegrationHelperName() + ".setRawFired(Boolean.TRUE);" +
              "    return " + methodName + "($$);" +
              "  }" +
              "  finally {" +
              "    " + requestIntegrationHelperName() + ".setRawFired(null);" +
              "    __fireRequestFinally(__sc);" +
              "  }" +
              "}");
  }

  private void processEvents(ClassPool cp, CtMethod m) throws Exception {
    // The local is visible to the code replaced below; it stays null when the request has no
    // context, and that null is passed on to the fire calls.
    m.addLocalVariable("__sc", cp.get(rebelServletContextName()));
    m.insertBefore("__sc = null;" +
                   "org.apache.catalina.Context context = (org.apache.catalina.Context)$1.getContext();" +
                   "if (context != null) "
                   + "  __sc = (RebelServletContext) context.getServletContext();"
    );

    // Each edit hook receives every method call or field access in m and replaces only the names
    // it matches.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m)
      throws CannotCompileException {
        // Both naming schemes are matched, mirroring the check in process; before-request fires
        // only when the integration flag was not already set.
        if ("fireRequestInitEvent".equals(m.getMethodName()) || "fireRequestInitializedEvent".equals(m.getMethodName())) {
          m.replace(
            "{ "
            + " if (!" + requestIntegrationHelperName() + ".isIntegrationFired()) {"
            + "    " + requestIntegrationHelperName() + ".setIntegrationFired(Boolean.TRUE);"
            + "    RequestIntegrationFactory.getInstance().fireBeforeRequest(__sc);"
            + "  }"
            + "  $_ = $proceed($$);"
            + "}"
          );
        } else if ("fireRequestDestroyEvent".equals(m.getMethodName()) || "fireRequestDestroyedEvent".equals(m.getMethodName())) {
          m.replace(
            "{" +
            "  $_ = $proceed($$);" +
            "  __fireRequestFinally(__sc);" +
            "}"
          );
        }
      }

      public void edit(FieldAccess f)
      throws CannotCompileException {
        // After the ACCESS_SESSION value is read, request-finally is fired, subject to the same
        // flag as the destroy event.
        if ("ACCESS_SESSION".equals(f.getFieldName())) {
          f.replace(
            "{" +
            "  $_ = $proceed($$);" +
            "  __fireRequestFinally(__sc);" +
            "}"
          );
        }
      }
    });
  }

  /**
   * The fully qualified name is needed because the helper's package is not imported into the
   * injected source.
   */
  private String requestIntegrationHelperName() {
    return RequestIntegrationHelper.class.getName();
  }

  private String rebelServletContextName() {
    return RebelServletContext.class.getName();
  }
}
