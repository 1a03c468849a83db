package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds to Tomcat 7's BaseDirContext the alias-only lookups that ApplicationContext's
 * getResourceOnlyCheckForAliases, getResourceAsStreamOnlyCheckForAliases and
 * getRealPathOnlyCheckForAliases call. Both answer through the alias whose path prefixes the name,
 * with the rest of the name, and null where no alias matches.
 */
public class BaseDirContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The alias of the longest path that prefixes the name, as BaseDirContext's own findAlias
    // finds it, or null.
    ctClass.addMethod(CtNewMethod.make(
        "private java.lang.String jrFindAliasPath(String name) {" +
        "  String searchName = name;" +
        "  while (!aliases.containsKey(searchName)) {" +
        "    int slash = searchName.lastIndexOf('/');" +
        "    if (slash < 0) return null;" +
        "    searchName = searchName.substring(0, slash);" +
        "  }" +
        "  return searchName;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public Object checkForAliases(String name) throws javax.naming.NamingException {" +
        "  String aliasPath = jrFindAliasPath(name);" +
        "  if (aliasPath == null) return null;" +
        "  return ((org.apache.naming.resources.BaseDirContext) aliases.get(aliasPath)).lookup(name.substring(aliasPath.length()));" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public String getRealPathOnlyCheckForAliases(String name) {" +
        "  String aliasPath = jrFindAliasPath(name);" +
        "  if (aliasPath == null) return null;" +
        "  return ((org.apache.naming.resources.BaseDirContext) aliases.get(aliasPath)).doGetRealPath(name.substring(aliasPath.length()));" +
        "}", ctClass));
  }
}
