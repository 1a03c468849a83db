// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.FileFilter;

/** Accepts .class files. */
public class ClassFilePathFilter implements FileFilter {
  public static final ClassFilePathFilter INSTANCE = new ClassFilePathFilter();

  public boolean accept(File file) {
    return file.getName().endsWith(".class");
  }
}
