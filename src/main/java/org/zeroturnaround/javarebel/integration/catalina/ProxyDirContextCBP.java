/*
 * Rewrites a class's bytecode through Javassist so that its own cacheLookup method returns null on
 * every call.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

// Disables the data caching in DirContext.
public class ProxyDirContextCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // A class that declares no cacheLookup raises NotFoundException, which is swallowed so the
    // class loads unmodified; getDeclaredMethod does not match inherited methods.
    try {
      ctClass.getDeclaredMethod("cacheLookup").setBody("{  return null;}");
    } catch (NotFoundException e) {
    }
  }
}
