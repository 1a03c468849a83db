// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;

import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/** A chain of changes to one class; after skipIfNoMethod finds no such method the rest does nothing. */
public class CBPs {
  private final CtClass ctClass;
  private boolean skip;

  private CBPs(CtClass ctClass) {
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(ctClass);
  }

  /** Inserts the source after each constructor that calls a super constructor. */
  public CBPs insertAfterLeafCtors(String src) throws CannotCompileException {
    if (!skip) {
      for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
        if (ctor.callsSuper()) {
          ctor.insertAfter(src);
        }
      }
    }
    return this;
  }

  public CBPs skipIfNoMethod(String methodName) {
    skip |= !JavassistUtil.hasDeclaredMethod(ctClass, methodName);
    return this;
  }

  public CBPs addField(String src) throws CannotCompileException {
    if (!skip) {
      ctClass.addField(CtField.make(src, ctClass));
    }
    return this;
  }

  public CBPs instrument(String methodName, ExprEditor editor) throws CannotCompileException, NotFoundException {
    if (!skip) {
      ctClass.getDeclaredMethod(methodName).instrument(editor);
    }
    return this;
  }

  public CBPs insertBefore(String methodName, String src) throws CannotCompileException, NotFoundException {
    if (!skip) {
      ctClass.getDeclaredMethod(methodName).insertBefore(src);
    }
    return this;
  }
}
