// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the class bytecode processors by class name, each with the plugin whose preinit registered
 * it, and answers the mapped class folder of the setting rebel.stub.classes.
 */
public class Integration {

  static final class Registration {
    final Plugin plugin;
    final ClassBytecodeProcessor processor;

    Registration(Plugin plugin, ClassBytecodeProcessor processor) {
      this.plugin = plugin;
      this.processor = processor;
    }
  }

  private final Map<String, List<Registration>> processors = Collections.synchronizedMap(new HashMap<String, List<Registration>>());

  /** The plugin whose preinit runs now; set by the agent. */
  Plugin registeringPlugin;

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    synchronized (processors) {
      List<Registration> list = processors.get(className);
      if (list == null) {
        processors.put(className, list = new ArrayList<Registration>());
      }
      list.add(new Registration(registeringPlugin, processor));
    }
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(cl, className, processor);
    }
  }

  List<Registration> getRegistrations(String className) {
    synchronized (processors) {
      List<Registration> list = processors.get(className);
      return list == null ? Collections.<Registration>emptyList() : new ArrayList<Registration>(list);
    }
  }

  public RebelSource[] getRebelSources(ClassLoader cl) {
    final File dir = mappedClassesDir();
    if (dir == null) {
      return new RebelSource[0];
    }
    return new RebelSource[] { new RebelSource(dir) };
  }

  public URL[] getRebelURLs(ClassLoader cl, boolean unused) {
    File dir = mappedClassesDir();
    if (dir == null) {
      return null;
    }
    try {
      return new URL[] { dir.toURI().toURL() };
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The folder of rebel.stub.classes, or null when it is not set or is no folder. */
  static File mappedClassesDir() {
    String dir = ConfigurationFactory.getInstance().getString("rebel.stub.classes");
    return dir == null || !new File(dir).isDirectory() ? null : new File(dir).getAbsoluteFile();
  }
}
