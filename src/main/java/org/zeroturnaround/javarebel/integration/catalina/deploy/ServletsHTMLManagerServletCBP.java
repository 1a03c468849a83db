/*
 * Adapts the servlets manager servlet in the same way as the other processor. If __deploy is
 * absent, it adds the CatalinaDeployer interface, a __deploy delegating to install, an __undeploy
 * delegating to remove, and an init() that registers the servlet with DeployerHelper.
 */
package org.zeroturnaround.javarebel.integration.catalina.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Class bytecode processor for the servlets manager servlet.
 * 
 * Adds __deploy() and __undeploy() and registers the servlet as
 * deployer in init().
 * 
 */
public class ServletsHTMLManagerServletCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // If __deploy already exists, the class was processed before and nothing is added.
      ctClass.getDeclaredMethod("__deploy");
    } catch (NotFoundException e) {
      ctClass.addInterface(cp.get(
          CatalinaDeployer.class.getName()));
      ctClass.addMethod(CtNewMethod.make(
          "public String __deploy(String config, String path, String war) throws Exception {" +
          "  return install(config, path, war);" +
          "}", ctClass));
      ctClass.addMethod(CtNewMethod.make(
          "public String __undeploy(String path) throws Exception {" +
          "  return remove(path);" +
          "}", ctClass));
      // The registration runs after super.init(), keyed by context.getParent(). The new init() is
      // added without checking for an existing declaration.
      ctClass.addMethod(CtNewMethod.make(
          "public void init() {" +
          "  super.init();" +
          DeployerHelper.class.getName() + ".register(context.getParent(), this);" +
          "}", ctClass));
    }
  }
}
