package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.catalina.JrMessageBytes;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * MessageBytes caches string value and does not have a way to reset it.
 * If application is reloaded (Mapper gets updated mappings) it is not
 * necessary that mapping will match the same wrapper. It can match different
 * wrapper. In case of new wrapper there can be different servlet path and
 * path info. If MessageBytes caches old values then mapper does not work
 * correctly. 
 */
public class MessageBytesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    
    ctClass.addInterface(cp.get(JrMessageBytes.class.getName()));
    
    String resetBody;
    // The class's own resetStringValue is preferred where it is declared. Otherwise strValue is
    // cleared only when type is not T_STR, and hasStrValue is reset only where that field exists.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "resetStringValue")) {
      resetBody = "resetStringValue();";
    } else {
      String resetHasStrValue = JavassistUtil.hasDeclaredField(ctClass, "hasStrValue") ?
        "this.hasStrValue = false;" :
        "";
      resetBody = "if (this.type != T_STR) {" +
          resetHasStrValue +
          "  this.strValue = null;" +
          "}";
    }
    // Exposed through JrMessageBytes so RequestCBP can reset values without knowing this class at
    // compile time.
    ctClass.addMethod(CtNewMethod.make("public void jrReset() {" + resetBody + "}", ctClass));
    
  }

}
