/*
 * Checks checkPatchNeeded against two listings of the same sample archive: one that returns only
 * the entries directly under the path, and one that also returns the implied sub-folders.
 * checkPatchNeeded finds each subclass's entry map by reflection, so the field names here decide
 * which branch of archiveEntriesField is exercised.
 */
package org.zeroturnaround.javarebel.catalina;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

public class JrTestResourceSetTest {

  /** Lists only the entries right under the path, as containers that need the patch do. */
  static class DirectEntriesOnly extends JrTestResourceSet {
    /**
     * Named "archiveEntries", the first name archiveEntriesField tries; checkPatchNeeded fills it
     * before calling doTest.
     */
    protected Map<String, ?> archiveEntries;

    @Override
    protected Collection doTest(String path) {
      Collection<String> result = new TreeSet<String>();
      for (String name : archiveEntries.keySet()) {
        // For "/a/" the prefix is "a/" and no '/' may occur from index 2 on, so "a/d.txt" is kept,
        // "a/b/c.txt" is dropped, and the missing "/a/b/" makes the patch needed.
        if (name.startsWith(path.substring(1)) && name.indexOf('/', path.length() - 1) < 0) {
          result.add("/" + name);
        }
      }
      return result;
    }
  }

  /** Also lists the implied sub-folders; its entries are in the older field name. */
  static class ImpliedFolders extends JrTestResourceSet {
    /**
     * Only this older name exists, so looking up "archiveEntries" throws NoSuchFieldException and
     * the fallback is used.
     */
    protected Map<String, ?> jarFileEntries;

    @Override
    protected Collection doTest(String path) {
      checkPath(path);
      Collection<String> result = new TreeSet<String>();
      for (String name : jarFileEntries.keySet()) {
        // Cuts each name after its first '/' from index path.length() - 1: for "/a/" that is index
        // 2, so "a/b/c.txt" becomes "a/b/" and "/a/b/" is listed.
        int slash = name.indexOf('/', path.length() - 1);
        result.add("/" + (slash < 0 ? name : name.substring(0, slash + 1)));
      }
      return result;
    }
  }

  @Test
  public void patchIsNeededWhereTheListingLacksImpliedFolders() {
    assertTrue(new DirectEntriesOnly().checkPatchNeeded());
    assertFalse(new ImpliedFolders().checkPatchNeeded());
  }
}
