/*
 * Rewrites the host class so that, after its start method returns, the host registers itself with
 * the HostIntegration singleton together with a CatalinaServerDeployer built around it. It also
 * registers itself as the default host when its name equals the parent engine's default host name
 * and no default host has been recorded yet. Processing is skipped when the class pool cannot
 * resolve the Coyote HTTP/1.1 protocol class.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.catalina.deploy.CatalinaServerDeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Class bytecode processor for standard host. Registers the host
 * and its deployer after the host has been started.
 * 
 */
public class StandardHostCBP extends JavassistClassBytecodeProcessor {
  

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as Engine, HostIntegration,
    // HostIntegrationFactory and LoggerFactory.
    cp.importPackage("org.apache.catalina");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.sun.enterprise.web");

    // Skip containers that do not ship the Coyote HTTP/1.1 connector

    try {
      cp.get("org.apache.coyote.http11.Http11Protocol");
    } catch (NotFoundException e) {
      return;
    }

    
    // The inserted block runs after the method body returns normally. Any Throwable from
    // registration is logged rather than thrown, so a failing registration never aborts host
    // startup. The getDefaultHost() == null check means only the first matching host becomes the
    // default.
    getStart(ctClass).insertAfter("{" +
    "  try {" +
    "    HostIntegration integration = HostIntegrationFactory.getInstance();" +
    "    integration.registerHost(this, new "+CatalinaServerDeployer.class.getName()+"(this));"+
    "    Engine engine = (Engine) getParent();"+
    "    if (engine != null && getName().equals(engine.getDefaultHost()) && integration.getDefaultHost() == null)"+
    "      integration.registerDefault(this);" +
    "  }" +
    "  catch (Throwable t) {" +
    "    LoggerFactory.getInstance().error(t);" +
    "  }" +
    "}" 
    
    );
    
  }

  /**
   * If neither start() nor startInternal() is declared, the NotFoundException propagates out of
   * process.
   */
  private CtMethod getStart(CtClass ctClass) throws NotFoundException {
    CtMethod result;
    try {
      result = ctClass.getDeclaredMethod("start");
    } catch (NotFoundException e) {
      // Hosts without start() are started through startInternal()
      result = ctClass.getDeclaredMethod("startInternal");      
    }
    
    return result;
  }
}
