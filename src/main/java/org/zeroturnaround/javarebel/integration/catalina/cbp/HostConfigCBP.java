/*
 * Instruments HostConfig.checkResources so that an available context is not reloaded.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

// Skips checkResources, with a debug message, for a context that is still available.
public class HostConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // $1.name is the name field of the first argument. If findChild finds no child, or the child's
    // state is not available, the original checkResources body runs.
    ctClass.getDeclaredMethod("checkResources")
      .insertBefore(""
        + "{"
        + "  if (host.findChild($1.name) != null && host.findChild($1.name).getState().isAvailable()) {"
        + "   LoggerFactory.getLogger(\"Catalina\").debug(\"Skipping reloading of context '\"+$1.name+\"'\");"
        + "   return;"
        + "  }"
        + "}");
  }
  
}
