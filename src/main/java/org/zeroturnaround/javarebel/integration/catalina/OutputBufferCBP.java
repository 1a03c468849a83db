/*
 * Rewrites an output buffer class at load time so that its writes can be replaced by an injection
 * manager. process registers the imports the injected source needs, adds the RebelOutputStream
 * interface and a manager field, then patchDirect adds a setter and patches four write overloads.
 * While the field is null, each patched write behaves as it did before. Once a manager is set, it
 * may return replacement data, which is written instead of the caller's arguments, or null to keep
 * them.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.http.RebelOutputStream;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Bytecode processor that hooks the output buffer's write methods so that an
 * InjectionManager can replace the data being written.
 */
public final class OutputBufferCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass)
      throws Exception {
    // Javassist compiles the injected source strings against these imported packages, so short
    // names such as InjectionManager resolve; they must be registered before any CtField.make or
    // CtMethod.make call below.
    pool.importPackage("java.io");
    pool.importPackage("javax.servlet");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.integration.http");

    ctClass.addInterface(pool.get(RebelOutputStream.class.getName()));
    // Starting at null means no write is altered until setInjectionManager assigns a manager.
    ctClass.addField(CtField.make("private InjectionManager jrInjectionManager = null;", ctClass));

    patchDirect(pool, ctClass);
  }

  /**
   * The three array and String overloads use insertBefore and overwrite their parameters, so the
   * untouched original body writes the replacement. For example, a 5-element replacement turns any
   * caller's (data, off, len) into (b, 0, 5).
   */
  private void patchDirect(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addMethod(CtMethod.make("public void setInjectionManager(InjectionManager injection) {" +
        "  jrInjectionManager = injection;" +
        "}", ctClass));

    // write(int): the original body is kept as __write and called for each injected char
    CtMethod origMethod = ctClass.getDeclaredMethod("write", pool.get(new String[] { "int" }));
    // The copy must be taken before setBody replaces the bytecode, so that __write still holds the
    // original logic for the new body to call.
    ctClass.addMethod(CtNewMethod.copy(origMethod, "__" + origMethod.getName(), ctClass, null));
    // If writeChar returns {'a','b'}, __write runs twice, once for 'a' and once for 'b', and the
    // original int is dropped. A null result falls through and writes the original argument via
    // $$.
    origMethod.setBody("{" +
        "  if (jrInjectionManager != null) {" +
        "    char[] b = jrInjectionManager.writeChar($1);" +
        "    if (b != null) {" +
        "      for (int i = 0; i < b.length; i++) {" +
        "        __" + origMethod.getName() + "(b[i]);" +
        "      }" +
        "      return; " +
        "    }" +
        "  } " +
        "  __" + origMethod.getName() + "($$);" +
        "}");

    // write(byte[], int, int)
    ctClass.getDeclaredMethod("write", pool.get(new String[] { byte[].class.getName(), "int", "int" }))
        .insertBefore("{" +
            "  if (jrInjectionManager != null) {" +
            "    byte[] b = jrInjectionManager.write($$);" +
            "    if (b != null) {" +
            "      $1 = b;" +
            "      $2 = 0;" +
            "      $3 = b.length;" +
            "    }" +
            "  }" +
            "}");

    // write(char[], int, int)
    ctClass.getDeclaredMethod("write", pool.get(new String[] { char[].class.getName(), "int", "int" }))
        .insertBefore("{" +
            "  if (jrInjectionManager != null) {" +
            "    char[] b = jrInjectionManager.write($$);" +
            "    if (b != null) {" +
            "      $1 = b;" +
            "      $2 = 0;" +
            "      $3 = b.length;" +
            "    }" +
            "  }" +
            "}");

    // write(String, int, int)
    ctClass.getDeclaredMethod("write", pool.get(new String[] { String.class.getName(), "int", "int" }))
        .insertBefore("{" +
            "  if (jrInjectionManager != null) {" +
            "    String b = jrInjectionManager.write($$);" +
            "    if (b != null) {" +
            "      $1 = b;" +
            "      $2 = 0;" +
            "      $3 = b.length();" +
            "    }" +
            "  }" +
            "}");
  }
}
