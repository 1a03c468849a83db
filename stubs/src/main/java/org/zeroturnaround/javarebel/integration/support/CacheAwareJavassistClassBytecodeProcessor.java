// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;

import javassist.ClassPool;

/**
 * A processor whose result may be cached by the host under the key of its caching policy. This
 * stand-in keeps no cache.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  /** The key of a cached result; NEVER means the result is not cached. */
  public static final class CachingPolicy {
    public static final CachingPolicy NEVER = new CachingPolicy(null);

    private final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }

    /** Keyed on which of the named classes the pool has. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
      boolean[] present = new boolean[classNames.length];
      for (int i = 0; i < classNames.length; i++) {
        present[i] = cp.getOrNull(classNames[i]) != null;
      }
      return keyOnFlags(present);
    }

    public String toString() {
      return key == null ? "NEVER" : key;
    }
  }
}
