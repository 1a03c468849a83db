/*
 * Rewrites a connector class so it implements JrConnector and gains a getJrMapper method that
 * casts a mapper to JrMapper. The mapper comes from the class's own getMapper when it declares
 * one, and otherwise from getService().getMapper() when org.apache.catalina.Service declares
 * getMapper. If neither holds, the class is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.catalina.JrConnector;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * This CBP is used to provide access to the {@link Connector#getMapper()} and {@link Service#getMapper()} methods.
 */
public class ConnectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // The generated source names JrMapper unqualified, so this package must be imported before
        // CtMethod.make compiles it.
        cp.importPackage("org.zeroturnaround.javarebel.catalina");
        if (JavassistUtil.hasDeclaredMethod(ctClass, "getMapper")) {
            ctClass.addInterface(cp.get(JrConnector.class.getName()));
            ctClass.addMethod(CtMethod.make("public JrMapper getJrMapper() {  return (JrMapper) getMapper();}", ctClass));
        } else if (serviceHasMapper(cp)) {
            ctClass.addInterface(cp.get(JrConnector.class.getName()));
            ctClass.addMethod(CtMethod.make("public JrMapper getJrMapper() {  return (JrMapper) getService().getMapper();}", ctClass));
        }
    }

    private boolean serviceHasMapper(ClassPool cp) {
        return JavassistUtil.hasDeclaredMethod(cp, "org.apache.catalina.Service", "getMapper");
    }

    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        // Only the Service check is passed as a flag, because the other branch test depends on the
        // processed class itself.
        return CachingPolicy.keyOnFlags(serviceHasMapper(cp));
    }
}
