// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.ClassFile;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The agent: -javaagent:host-sdk.jar[=plugin.jar{path separator}...]. Adds the plugin jars to the
 * system class loader, loads each Plugin through ServiceLoader, calls its preinit() once, and runs
 * the registered processors on their classes while they load, where the plugin's
 * checkDependencies is true for the loader. It also does the host's own part of the rewrite: a
 * class that implements ServletContext, HttpServletRequest or HttpServletResponse itself also
 * implements RebelServletContext, RebelHttpServletRequest or RebelHttpServletResponse; and Tomcat's
 * webapp class loader defines a class from the mapped class folder (rebel.stub.classes) first.
 */
public class HostAgent implements ClassFileTransformer {
  private static final Logger log = LoggerFactory.getLogger("host-agent");

  private static final String[][] HOST_INTERFACES = {
    { "javax.servlet.ServletContext", RebelServletContext.class.getName() },
    { "javax.servlet.http.HttpServletRequest", RebelHttpServletRequest.class.getName() },
    { "javax.servlet.http.HttpServletResponse", RebelHttpServletResponse.class.getName() },
  };

  /** Tomcat's webapp class loaders; the one that declares findClass gets the mapped class folder. */
  private static final List<String> WEBAPP_LOADERS = Arrays.asList(
      "org.apache.catalina.loader.WebappClassLoaderBase", "org.apache.catalina.loader.WebappClassLoader");

  private static final ClassBytecodeProcessor MAPPED_CLASSES_FIRST = new JavassistClassBytecodeProcessor() {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      for (CtMethod m : ctClass.getDeclaredMethods("findClass")) {
        m.insertBefore("{ byte[] b = " + HostAgent.class.getName() + ".mappedClass($1);"
            + " if (b != null) return defineClass($1, b, 0, b.length); }");
      }
    }
  };

  private static final ClassLoader BOOTSTRAP = new ClassLoader(null) { };

  /** checkDependencies answers per plugin and class loader. */
  private final Map<Plugin, Map<ClassLoader, Boolean>> dependencies = new HashMap<Plugin, Map<ClassLoader, Boolean>>();

  public static void premain(String args, Instrumentation inst) throws IOException {
    if (args != null) {
      for (String jar : args.split(File.pathSeparator)) {
        if (jar.length() > 0) {
          inst.appendToSystemClassLoaderSearch(new JarFile(jar));
        }
      }
    }
    HostAgent agent = new HostAgent();
    Integration integration = IntegrationFactory.getInstance();
    for (Plugin plugin : ServiceLoader.load(Plugin.class, ClassLoader.getSystemClassLoader())) {
      log.info("Plugin {}", plugin.getName());
      integration.registeringPlugin = plugin;
      plugin.preinit();
      agent.dependencies.put(plugin, new WeakHashMap<ClassLoader, Boolean>());
    }
    integration.registeringPlugin = null;
    inst.addTransformer(agent);
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
    if (internalName == null) {
      return null;
    }
    String className = internalName.replace('/', '.');
    byte[] result = bytes;
    for (Integration.Registration r : IntegrationFactory.getInstance().getRegistrations(className)) {
      if (!dependenciesMet(r.plugin, loader)) {
        continue;
      }
      String processor = r.processor.getClass().getName();
      try {
        result = r.processor.process(loader, className, result);
        log.info("Applied " + processor + " to {}", className);
      } catch (Throwable t) {
        log.error("Failed to apply " + processor + " to " + className, t);
        return null;
      }
    }
    try {
      if (WEBAPP_LOADERS.contains(className)) {
        result = MAPPED_CLASSES_FIRST.process(loader, className, result);
      }
      result = addHostInterfaces(result);
    } catch (Throwable t) {
      log.error("Failed to add the host's part to " + className, t);
    }
    return result == bytes ? null : result;
  }

  /** The class file of the named class in the mapped class folder, or null where it has none. */
  public static byte[] mappedClass(String name) throws IOException {
    File dir = Integration.mappedClassesDir();
    File file = dir == null ? null : new File(dir, name.replace('.', '/') + ".class");
    return file == null || !file.isFile() ? null : Files.readAllBytes(file.toPath());
  }

  private synchronized boolean dependenciesMet(Plugin plugin, final ClassLoader loader) {
    Map<ClassLoader, Boolean> answers = dependencies.get(plugin);
    ClassLoader key = loader == null ? BOOTSTRAP : loader;
    Boolean answer = answers.get(key);
    if (answer == null) {
      answer = plugin.checkDependencies(loader, new ClassResourceSource() {
        public URL getClassResource(String name) {
          return loader == null ? null : loader.getResource(name.replace('.', '/') + ".class");
        }
      });
      answers.put(key, answer);
      log.info("Plugin " + plugin.getId() + " for " + key + ": {}", answer);
    }
    return answer;
  }

  private static byte[] addHostInterfaces(byte[] bytes) throws IOException {
    String text = new String(bytes, StandardCharsets.ISO_8859_1);
    if (!text.contains("javax/servlet/")) {
      return bytes;
    }
    ClassFile cf = new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
    List<String> interfaces = new ArrayList<String>(Arrays.asList(cf.getInterfaces()));
    boolean added = false;
    for (String[] pair : HOST_INTERFACES) {
      if (interfaces.contains(pair[0]) && !interfaces.contains(pair[1])) {
        interfaces.add(pair[1]);
        added = true;
      }
    }
    if (!added) {
      return bytes;
    }
    cf.setInterfaces(interfaces.toArray(new String[0]));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    cf.write(new DataOutputStream(out));
    return out.toByteArray();
  }
}
