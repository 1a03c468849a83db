/*
 * Memoizes FileResource.getURL in an added urlCache field. Once a call returns a non-null URL,
 * later calls return the stored URL without running the original body, and nothing shown clears
 * it.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FileResourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");

    // Caches the URL returned by getURL
    ctClass.addField(CtField.make("private URL urlCache = null;", ctClass));

    // insertAfter stores the return value ($_) on normal return. insertBefore then adds the early
    // return of the cached value at method entry.
    CtMethod m = ctClass.getDeclaredMethod("getURL");
    m.insertAfter("urlCache = $_;");
    m.insertBefore("if (urlCache != null) {"
            + "  return urlCache;"
            + "}");
  }
}
