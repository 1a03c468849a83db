/*
 * Makes HostConfig's checkResources return early, with a debug log, when the host already has an
 * available child of the same name as the argument.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Skips reloading of contexts that are already available.
 */
public class HostConfigCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // Inserted before the original body; $1.name reads the argument's name field, and findChild
    // must return non-null before getState is called.
    ctClass.getDeclaredMethod("checkResources").insertBefore(""
        + "{"
        + "  if (host.findChild($1.name) != null && host.findChild($1.name).getState().isAvailable()) {"
        + "   LoggerFactory.getLogger(\"Tomcat\").debug(\"Skipping reloading of context '\"+$1.name+\"'\");"
        + "   return;"
        + "  }"
        + "}");
  }
}
