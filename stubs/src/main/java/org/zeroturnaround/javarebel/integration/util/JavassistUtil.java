// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {

  /** Null-safe: false for a null class. */
  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    if (ctClass == null) {
      return false;
    }
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasDeclaredMethod(ClassPool cp, String className, String name) {
    return hasDeclaredMethod(cp.getOrNull(className), name);
  }

  /** Whether the class declares the method with exactly these parameter types. */
  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String name, String[] paramTypes) {
    try {
      ctClass.getDeclaredMethod(name, cp.get(paramTypes));
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /** Null-safe: false for a null class. */
  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    if (ctClass == null) {
      return false;
    }
    try {
      ctClass.getDeclaredField(name);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, Class<?>[] paramTypes) throws NotFoundException {
    String[] names = new String[paramTypes.length];
    for (int i = 0; i < paramTypes.length; i++) {
      names[i] = paramTypes[i].getName();
    }
    return ctClass.getDeclaredMethod(name, ctClass.getClassPool().get(names));
  }

  /** Imports the packages of the method's parameter and return types into the pool. */
  public static void importSignatureUsedPackage(ClassPool cp, CtMethod method) throws NotFoundException {
    for (CtClass type : method.getParameterTypes()) {
      importPackageOf(cp, type);
    }
    importPackageOf(cp, method.getReturnType());
  }

  private static void importPackageOf(ClassPool cp, CtClass type) throws NotFoundException {
    while (type.isArray()) {
      type = type.getComponentType();
    }
    if (!type.isPrimitive() && type.getPackageName() != null) {
      cp.importPackage(type.getPackageName());
    }
  }

  /** Replaces each call of the named method with the given source. */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String replacement;

    public MethodCallReplaceEditor(String methodName, String replacement) {
      this.methodName = methodName;
      this.replacement = replacement;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals(methodName)) {
        m.replace(replacement);
      }
    }
  }
}
