/*
 * Checks that CatalinaPlugin.checkDependencies answers true for the test class loader, which sees
 * Catalina's classes, and false for a loader that sees none.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;

public class CatalinaPluginTest {

  /**
   * Maps a class name to its class file resource, e.g. "a.b.C" to "a/b/C.class", answering null
   * where the loader lacks it.
   */
  private static ClassResourceSource sourceOf(final ClassLoader loader) {
    return new ClassResourceSource() {
      public URL getClassResource(String name) {
        return loader.getResource(name.replace('.', '/') + ".class");
      }
    };
  }

  @Test
  public void appliesOnlyWhereCatalinasApplicationContextIsFound() {
    ClassLoader withCatalina = getClass().getClassLoader();
    // With no URLs and a null parent this loader delegates only to the bootstrap loader, which
    // holds no Catalina classes.
    ClassLoader withoutCatalina = new URLClassLoader(new URL[0], null);
    assertTrue(new CatalinaPlugin().checkDependencies(withCatalina, sourceOf(withCatalina)));
    assertFalse(new CatalinaPlugin().checkDependencies(withoutCatalina, sourceOf(withoutCatalina)));
  }
}
