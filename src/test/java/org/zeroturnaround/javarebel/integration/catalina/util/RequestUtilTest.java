/*
 * Unit tests of RequestUtil.normalize, which turns backslashes into slashes, collapses repeated
 * slashes, drops "." segments and resolves ".." against the previous segment.
 */
package org.zeroturnaround.javarebel.integration.catalina.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RequestUtilTest {

  @Test
  public void normalizesSlashesDotsAndParents() {
    assertEquals("/a/b/d", RequestUtil.normalize("a\\b/./c/../d"));
    // A trailing "." leaves the trailing slash in place.
    assertEquals("/x/y/", RequestUtil.normalize("//x//y/."));
    assertEquals("/", RequestUtil.normalize("/x/.."));
  }

  @Test
  public void refusesPathsAboveTheRoot() {
    // A ".." that climbs above the root gives null rather than being clamped to "/".
    assertNull(RequestUtil.normalize("/a/../../b"));
    assertNull(RequestUtil.normalize(".."));
    assertNull(RequestUtil.normalize(null));
  }
}
