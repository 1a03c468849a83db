// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Runs process(ClassPool, ClassLoader, CtClass) on the loading class. Each call gets a new pool,
 * which searches the target loader, then the processor's own loader, then the system path.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool();
      if (cl != null) {
        cp.appendClassPath(new LoaderClassPath(cl));
      }
      cp.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
      cp.appendSystemPath();
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
