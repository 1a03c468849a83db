/*
 * Caps ttl at 1000 after construction, as CacheCBP does. When the class has validateResources,
 * that method's reads and writes of nextCheck are moved onto a new volatile field, nextCheck2.
 * getNextCheck then returns the smaller of the two, so a write made elsewhere to nextCheck still
 * counts; for example, nextCheck 900 and nextCheck2 400 gives 400.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Monitor CachedResource caching.
 */
public class CachedResourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
      .insertAfterLeafCtors("{  if (this.ttl > 1000)    this.ttl = 1000;}")
      .skipIfNoMethod("validateResources")
      .addField("private volatile long nextCheck2;")
      .instrument("validateResources", new ExprEditor() {
       // Reads become $_ = nextCheck2 so the expression yields the new field; writes store the
       // assigned value $1 there instead of in nextCheck.
       public void edit(FieldAccess f) throws CannotCompileException {
         if (f.getFieldName().equals("nextCheck")) {
           if (f.isReader()) {
             f.replace("$_ = nextCheck2;");
           } else {
             f.replace("nextCheck2 = $1;");
           }
         }}
      })
     .insertBefore("getNextCheck", "return nextCheck < nextCheck2 ? nextCheck : nextCheck2;");
  }

}
