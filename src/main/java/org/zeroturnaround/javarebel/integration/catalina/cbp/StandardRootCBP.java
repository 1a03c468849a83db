/*
 * Patches the web resource root so the rebel servlet context learns about resource jar sets and
 * about extra pre and post resources. createWebResourceSet reports a RESOURCE_JAR URL before
 * creating the set, and startInternal reports with a null URL once start has finished with any pre
 * or post resources. Adding pre or post resources turns off the resource paths assumption.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StandardRootCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.catalina");
    patchCreateWebResourceSet(cp, ctClass);
  }

  private void patchCreateWebResourceSet(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m;
    try {
      // If this four-argument overload is absent, the method returns before making any of the
      // other patches as well.
      m = ctClass.getDeclaredMethod(
          "createWebResourceSet",
          cp.get(new String[] {
              "org.apache.catalina.WebResourceRoot$ResourceSetType",
              String.class.getName(),
              URL.class.getName(),
              String.class.getName(),
          }));
    } catch (NotFoundException e) { return; }
    // $3 is the URL argument; getState().isAvailable() tells the registration whether the root has
    // already started.
    m.insertBefore("{" +
        "  if (WebResourceRoot.ResourceSetType.RESOURCE_JAR.equals($1)) {" +
        "    Object _servletContext = context.getServletContext();" +
        "    if (_servletContext instanceof RebelServletContext) {" +
        "      RebelServletContext _rebelServletContext = (RebelServletContext) _servletContext;" +
        "      ServletIntegrationFactory.getInstance().registerAdditionalWebResources(_rebelServletContext, $3, getState().isAvailable());" +
        "}}}");

    // Runs after startInternal and only when at least one pre or post resource was added.
    ctClass.getDeclaredMethod("startInternal").insertAfter("" +
        "if (this.preResources.size() > 0 || this.postResources.size() > 0) {" +
        "  Object _servletContext = context.getServletContext();" +
        "  if (_servletContext instanceof RebelServletContext) {" +
        "    RebelServletContext _rebelServletContext = (RebelServletContext) _servletContext;" +
        "    ServletIntegrationFactory.getInstance().registerAdditionalWebResources(_rebelServletContext, null);" +
        "}}");

    // Each patch runs before the resource is added.
    ctClass.getDeclaredMethod("addPreResources").insertBefore(
        "ServletIntegrationFactory.getInstance().disableResourcePathsAssumption();");
    ctClass.getDeclaredMethod("addPostResources").insertBefore(
        "ServletIntegrationFactory.getInstance().disableResourcePathsAssumption();");
  }
}
