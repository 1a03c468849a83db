/*
 * Makes the manager servlet class implement CatalinaDeployer by adding __deploy and __undeploy,
 * which delegate to the servlet's own deploy and undeploy methods. The call signatures are chosen
 * by whether the class declares a showProxySessions field. The processor then appends to init() a
 * call that registers the servlet with DeployerHelper, keyed by its context's parent host.
 */
package org.zeroturnaround.javarebel.integration.catalina.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Class bytecode processor for ManagerServlet. Adds __deploy() and
 * __undeploy() and registers the servlet as deployer in init().
 * 
 */
public class ManagerHTMLManagerServletCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    // Skip classes that have already been processed
    
    try {
      // An existing __deploy means the class was already processed, so it is left unchanged rather
      // than given duplicate methods.
      ctClass.getDeclaredMethod("__deploy");
      return;
    } catch (NotFoundException e) {}
    
    // Tomcat 7 style managers have the showProxySessions field
    boolean tomcat7 = false;
    try {
      // When this field is present, the variant whose delegates take ContextName and sm is chosen.
      ctClass.getDeclaredField("showProxySessions");
      tomcat7 = true;
    } catch (NotFoundException e) {}

    // Lets the injected source in processTomcat7 resolve ContextName by its short name.
    cp.importPackage("org.apache.catalina.util");

    ctClass.addInterface(cp.get(
        CatalinaDeployer.class.getName()));
    if (tomcat7) {
      processTomcat7(ctClass);
    } else {
      processTomcat5(ctClass);
    }
    CtMethod m = null;
    try {
      m = ctClass.getDeclaredMethod("init");
    } catch (NotFoundException e) {
      // When the class declares no init(), one that only calls super.init() is added, giving the
      // registration a place to run.
      m = CtNewMethod.make(
          "public void init() throws javax.servlet.ServletException {" +
          "  super.init();" +
          "}", ctClass);
      ctClass.addMethod(m);
    }
    // Registration runs after init() completes normally and relies on the servlet's context field
    // being set by then.
    m.insertAfter(
        DeployerHelper.class.getName() + ".register(context.getParent(), this);");
  
  }

  /**
   * This variant passes the path string straight through to deployInternal and undeploy.
   */
  private void processTomcat5(CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make(
        "public String __deploy(String config, String path, String war) throws Exception {" +
        "  return deployInternal(config, path, war);" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public String __undeploy(String path) throws Exception {" +
        "  return undeploy(path);" +
        "}", ctClass));
  }

  private void processTomcat7(CtClass ctClass) throws Exception {
    // This variant wraps the path as new ContextName(path, null) and passes the servlet's sm field
    // as the extra argument.
    ctClass.addMethod(CtNewMethod.make(
        "public String __deploy(String config, String path, String war) throws Exception {" +
        "  return deployInternal(config, new ContextName(path, null), war, sm);" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public String __undeploy(String path) throws Exception {" +
            "  return undeploy(new ContextName(path, null), sm);" +
            "}", ctClass));
  }
}
