/*
 * Replaces a resource set's listWebAppPaths with a reimplementation that only takes effect when a
 * probe's isPatchNeeded reports true. process chooses whether archive entries come from
 * getArchiveEntries(false) or from the jarFileEntries field. defineTestClass then builds and loads
 * a concrete copy of the class under JrTestResourceSet, which runs that probe. The target gets a
 * static flag set from the probe, a copy of the original method named jrOrigListWebAppPaths, and a
 * new body that falls back to that copy when the flag is false. The probe class must be defined
 * before the target class initializes, because the flag's initializer refers to it by name.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.catalina.JrTestResourceSet;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/** 
 * Integration with AbstractArchiveResourceSet 
 */  
public class AbstractArchiveResourceSetCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as ResourceSet and Iterator
    // without qualification.
    cp.importPackage("org.apache.catalina");
    cp.importPackage("org.apache.catalina.util");
    cp.importPackage("java.util");
    cp.importPackage("java.util.jar");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // listWebAppPaths is looked up by name only, so the class must declare it; a NotFoundException
    // here aborts the whole process.
    CtMethod m = ctClass.getDeclaredMethod("listWebAppPaths");
    
    String archiveEntries;
    
    CtMethod getArchiveEntriesMethod = null;
    
    // read the archive entries through getArchiveEntries(boolean) when it exists, otherwise through the jarFileEntries field
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getArchiveEntries")) {
      // When the method exists it must take one boolean; the generated body then calls
      // getArchiveEntries(false), and the probe class gets its own override of it.
      getArchiveEntriesMethod = ctClass.getDeclaredMethod("getArchiveEntries", new CtClass[] {CtClass.booleanType});
      archiveEntries = "getArchiveEntries(false)";
    } else {
      archiveEntries = "jarFileEntries";
    }
    
    // This must run before the field below is added, since that field's initializer compiles
    // against the probe class name and calls isPatchNeeded when the target class is initialized.
    CtClass testClass = defineTestClass(cp, cl, ctClass, m, getArchiveEntriesMethod);
    
    ctClass.addField(CtField.make("private static final boolean jrIsPatchNeeded = " + testClass.getName() + ".isPatchNeeded();", ctClass));
    // The copy is taken before setBody, so jrOrigListWebAppPaths keeps the container's own logic
    // for the fallback branch.
    ctClass.addMethod(CtNewMethod.copy(m, "jrOrigListWebAppPaths", ctClass, null));
      
    // Mounted paths are listed from archive entries one level deep: under pathInJar "a/", the
    // entry "a/b/c.txt" is cut at the next slash to "a/b/", while "a/b/" itself is kept whole. A
    // path above the mount gets only the next segment of the mount; for example, path "/" with
    // mount "/WEB-INF/lib" yields "/WEB-INF/". The set is locked before it is returned.
    m.setBody(
    "{" +
    "  String path = $1;" + 
    "  if (!jrIsPatchNeeded) {" +  
    "    return jrOrigListWebAppPaths(path); " + 
    "  }"
    + "  checkPath(path);"
    + "  String webAppMount = getWebAppMount();"
    + "  ResourceSet result = new ResourceSet();"
    + "  if (path.startsWith(webAppMount)) {" 
    + "    String pathInJar = getInternalPath() + path.substring(webAppMount.length());"
    + "    if (pathInJar.length() > 0) {" 
    + "      if (pathInJar.charAt(pathInJar.length() - 1) != '/') {" 
    + "         pathInJar = pathInJar.substring(1) + '/';" 
    + "      }"
    + "      if (pathInJar.charAt(0) == '/') {" 
    + "        pathInJar = pathInJar.substring(1);" 
    + "      }" 
    + "    }" 
    + "    Iterator entries = " + archiveEntries + ".keySet().iterator();"
    + "    while (entries.hasNext()) {"
    + "      String name = (String)entries.next();"
    + "      if (name.length() > pathInJar.length() && name.startsWith(pathInJar)) {"
    + "        int nextSlash = name.indexOf('/', pathInJar.length());"
    + "        if (nextSlash != -1 && nextSlash != name.length() - 1) {"
    + "          name = name.substring(0, nextSlash + 1);"
    + "        } " 
    
    + "          result.add(webAppMount + '/' + name.substring(getInternalPath().length()));"
    
    + "        }" 
    + "     }" 
    + "  } else {"
    + "    if (!path.endsWith(\"/\")) {"
    + "      path = path + \"/\";"
    + "    }"
    + "    if (webAppMount.startsWith(path)) { "
    + "      int i = webAppMount.indexOf('/', path.length());"
    + "      if (i == -1) {"
    + "        result.add(webAppMount + \"/\");"
    + "      } else {"
    + "        result.add(webAppMount.substring(0, i + 1));"
    + "      }"
    + "    }"
    + "  }"
    + "  result.setLocked(true);"
    + "  return result;"
    + "}");
  }
  
  /**
   * Builds the probe as a renamed copy of the target, made concrete and rebased on
   * JrTestResourceSet, and defines it in cl beside the target's superclass.
   */
  private CtClass defineTestClass(ClassPool cp, ClassLoader cl, CtClass ctClass, CtMethod origImpl, CtMethod getArchiveEntriesMethod) 
      throws CannotCompileException, NotFoundException, ClassNotFoundException {
    
    String classname = ctClass.getPackageName() + ".TestResourceSet";
    // A class already in the pool is returned as is, so repeated processing does not define it
    // twice in the same loader.
    CtClass testClass = cp.getOrNull(classname);
    if (testClass == null) {
      testClass = cp.getAndRename(ctClass.getName(), classname);
      // Rebasing onto JrTestResourceSet supplies checkPatchNeeded, which isPatchNeeded below
      // calls.
      testClass.setSuperclass(cp.get(JrTestResourceSet.class.getName()));
      // unset the abstract flag
      testClass.setModifiers(testClass.getModifiers() & ~Modifier.ABSTRACT);
      // we don't want to have abstract methods after unset the abstract flag
      for (CtMethod m : testClass.getDeclaredMethods()) {
        if (Modifier.isAbstract(m.getModifiers())) {
          testClass.removeMethod(m);
        }
      }
  
      // getArchiveEntries() of the test class returns the archiveEntries field
      if (getArchiveEntriesMethod != null) {
        testClass.addMethod(CtNewMethod.make(
        "protected " + getArchiveEntriesMethod.getReturnType().getName() + " getArchiveEntries(boolean b) {" + 
        "  return archiveEntries;"+
        "}", testClass));
      }
      
      // doTest lets the probe run the copied listWebAppPaths on a given path.
      testClass.addMethod(CtNewMethod.make(
      "protected Collection doTest(String path) throws Exception {"+
      "  return "  + origImpl.getName() + "(path);"+
      "}", testClass));
      
      // isPatchNeeded constructs a fresh probe with its no-argument constructor and returns
      // checkPatchNeeded; the target's static field reads it once.
      testClass.addMethod(CtNewMethod.make(
      "public static final boolean isPatchNeeded() {" + 
      "  return new " + testClass.getName() + "().checkPatchNeeded();" +
      "}", testClass));
      
      // The superclass is resolved through cl without initializing it, and its protection domain
      // is used when defining the probe in that loader.
      Class<?> neighbor = Class.forName(ctClass.getClassFile().getSuperclass(), false, cl);
      cp.toClass(testClass, neighbor, cl, neighbor.getProtectionDomain());
    }
    
    return testClass;
  }
  
  /**
   * Besides rewriting bytes, process defines the probe class in cl, and the target's static
   * initializer needs that class to be present.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // do not cache this
    return CachingPolicy.NEVER;
  }
  
}
