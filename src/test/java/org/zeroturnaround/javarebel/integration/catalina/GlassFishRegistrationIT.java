/*
 * Builds a GlassFish StandardContext holding one wrapper named "servlet", marks the context as
 * initialized and wraps both in ServletRegistrationImpl, all by reflection since the classes come
 * from a separate loader. It then checks that the container's own addMapping refuses a mapping at
 * that stage, while the RebelServletRegistration methods add it, show it through getMappings and
 * remove it again. The cast to RebelServletRegistration succeeds only because the agent has
 * changed the loaded class.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletRegistration;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletRegistration;

/**
 * GlassFish's own ServletRegistrationImpl (web-core 5.1.0), loaded in this JVM under the agent.
 * The loader takes org.apache classes and class files from GlassFish's jars alone, not from
 * Tomcat's on the class path.
 */
public class GlassFishRegistrationIT {

  @Test
  public void mappingsAreAddedAfterInitializationAndRemoved() throws Exception {
    List<URL> jars = new ArrayList<URL>();
    // Every file in the glassfish.dir folder goes on the class path; if the property names no
    // folder, listFiles returns null and the loop throws NullPointerException.
    for (File jar : new File(System.getProperty("glassfish.dir")).listFiles()) {
      jars.add(jar.toURI().toURL());
    }
    // URLClassLoader asks its parent first, so refusing org.apache classes here makes them load
    // from the GlassFish jars instead of the Tomcat classes on the test class path.
    ClassLoader withoutTomcat = new ClassLoader(getClass().getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("org.apache.")) {
          throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
      }

      @Override
      public URL getResource(String name) {
        // Resource lookups are also parent-first, so answering null makes class file resources
        // come from the GlassFish jars too.
        return name.startsWith("org/apache/") ? null : super.getResource(name);
      }
    };
    ClassLoader glassfish = new URLClassLoader(jars.toArray(new URL[0]), withoutTomcat);
    Object context = glassfish.loadClass("org.apache.catalina.core.StandardContext").getConstructor().newInstance();
    Object wrapper = glassfish.loadClass("org.apache.catalina.core.StandardWrapper").getConstructor().newInstance();
    wrapper.getClass().getMethod("setName", String.class).invoke(wrapper, "servlet");
    context.getClass().getMethod("addChild", glassfish.loadClass("org.apache.catalina.Container")).invoke(context, wrapper);
    // Setting the flag directly gives the registration the state it has after context
    // initialization without starting the context.
    Field initialized = context.getClass().getDeclaredField("isContextInitializedCalled");
    initialized.setAccessible(true);
    initialized.set(context, true);
    // Takes the first public constructor, relying on it being the one that takes the wrapper and
    // the context.
    Object registration = glassfish.loadClass("org.apache.catalina.core.ServletRegistrationImpl")
        .getConstructors()[0].newInstance(wrapper, context);

    try {
      // The cast to Object passes the array as the single argument instead of spreading it over
      // the varargs.
      registration.getClass().getMethod("addMapping", String[].class).invoke(registration, (Object) new String[] { "/late" });
      fail();
    } catch (InvocationTargetException e) {
      assertTrue(e.getCause() instanceof IllegalStateException);
    }
    RebelServletRegistration rebelRegistration = (RebelServletRegistration) registration;
    // An empty set is what ServletRegistration.addMapping returns when no pattern is already
    // mapped elsewhere.
    assertEquals(Collections.emptySet(), rebelRegistration.jrAddMapping(new String[] { "/late" }));
    assertEquals(Collections.singletonList("/late"), new ArrayList<String>(((ServletRegistration) registration).getMappings()));
    // The && only calls removeMapping when isRemoveSupported is true.
    assertTrue(rebelRegistration.isRemoveSupported() && rebelRegistration.removeMapping("/late"));
    assertTrue(((ServletRegistration) registration).getMappings().isEmpty());
  }
}
