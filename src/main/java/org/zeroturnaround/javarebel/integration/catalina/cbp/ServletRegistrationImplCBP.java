/*
 * Makes ServletRegistrationImpl implement RebelServletRegistration. Mappings can then be removed
 * through the wrapper, or added after the context has been initialized. jrAddMapping marks a
 * MonitorUtil key as active around addMapping, and addMapping is instrumented to treat
 * isContextInitializedCalled as false while that key is active. Calls to addMapping outside
 * jrAddMapping behave as before.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.RebelServletRegistration;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ServletRegistrationImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * One key is shared by the enter and exit calls in jrAddMapping and the isActive check in
   * addMapping, so all three must use this constant.
   */
  private static final String IGNORE_CONTEXT_INIT_KEY = "ServletRegistrationImpl.ignoreInitialized";

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.util");

    addRebelServletRegistrationInterface(cp, ctClass);
  }

  private void addRebelServletRegistrationInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(RebelServletRegistration.class.getName()));

    // Delegates to the wrapper's removeMapping and reports true regardless of its outcome.
    ctClass.addMethod(CtNewMethod.make(
      "public boolean removeMapping(String urlPattern) {" +
      "  wrapper.removeMapping(urlPattern);" + 
      "  return true;" +
      "}",
      ctClass
    ));

    // Adds mappings while ignoring whether the context has been initialized
    ctClass.addMethod(CtNewMethod.make(
      "public Set jrAddMapping(String[] urlPatterns) {" +
      "  try {" +
      "    MonitorUtil.enter(\"" + IGNORE_CONTEXT_INIT_KEY + "\");" +
      "    return addMapping(urlPatterns);" +
      "  } finally {" +
      "    MonitorUtil.exit(\"" + IGNORE_CONTEXT_INIT_KEY + "\");" +
      "  }" +
      "  return null;" +
      "}",
      ctClass
    ));

    // Reports removal as supported, matching removeMapping above.
    ctClass.addMethod(CtNewMethod.make(
      "public boolean isRemoveSupported() {" +
      "  return true;" +
      "}",
      ctClass
    ));
    
    // Only calls named isContextInitializedCalled inside addMapping are replaced. While the key is
    // active they yield false; otherwise they call through unchanged. jrAddMapping exits the key
    // in finally, so an exception from addMapping cannot leave it active.
    CtMethod addMapping = ctClass.getDeclaredMethod("addMapping");
    addMapping.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("isContextInitializedCalled")) {
          m.replace(""
              + "if (MonitorUtil.isActive(\"" + IGNORE_CONTEXT_INIT_KEY + "\")) {"
              + "  $_ = false;"
              + "} else {"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
    });
  }

}
