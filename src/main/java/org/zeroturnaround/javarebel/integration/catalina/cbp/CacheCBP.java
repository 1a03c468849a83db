/*
 * Injects a step after construction of the processed class that lowers its ttl field to 1000 when
 * it is larger; for example, 5000 becomes 1000 and 500 stays 500.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Caps the cache ttl at 1000 after construction.
 */
public class CacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
      "{" +
      "  if (this.ttl > 1000)" +
      "    this.ttl = 1000;" +
      "}");
  }
}
