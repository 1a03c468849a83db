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

  /**
   * Both are filled on first use and then reused.
   */
  static Class catalinaDeployerClass;
  static Class deployerHelperClass;  

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // An existing __deploy means the class was already processed, so nothing below runs twice for
    // one class.
    try {
      ctClass.getDeclaredMethod("__deploy");
    } catch (NotFoundException e) {
      ctClass.addInterface(cp.get(
          (catalinaDeployerClass == null ? (catalinaDeployerClass = classForName("org.zeroturnaround.javarebel.integration.catalina.deploy.CatalinaDeployer")) : catalinaDeployerClass).getName()));
      // Both methods forward to the servlet's install and remove, passing their arguments
      // unchanged.
      ctClass.addMethod(CtNewMethod.make(
          "public String __deploy(String config, String path, String war) throws Exception {" +
          "  return install(config, path, war);" +
          "}", ctClass));
      ctClass.addMethod(CtNewMethod.make(
          "public String __undeploy(String path) throws Exception {" +
          "  return remove(path);" +
          "}", ctClass));
      // The registration runs only after super.init() returns. It keys this servlet by the parent
      // of its context.
      ctClass.addMethod(CtNewMethod.make(
          "public void init() {" +
          "  super.init();" +
          (deployerHelperClass == null ? (deployerHelperClass = classForName("org.zeroturnaround.javarebel.integration.catalina.deploy.DeployerHelper")) : deployerHelperClass).getName() + ".register(context.getParent(), this);" +
          "}", ctClass));
    }
  }

/**
 * Rethrows a missing class as NoClassDefFoundError without wrapping other throwables.
 */
static Class classForName(String className) {try {try {return Class.forName(className);} catch (ClassNotFoundException e) {throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);}} catch (Throwable t) {throw rethrow(t);}}

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T  {
        throw (T)t;
    }
}
