/*
 * Checks that loadDB returns the same instance for two spellings of one directory, so a value put
 * through one handle reads back through another, and that a deleted key reads as null.
 */
package org.syrorio.doip;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class RocksDBUtilTest {
  @Test
  public void onePathIsOpenedOnceAndSharesItsData() throws Exception {
    String dir = Files.createTempDirectory("rdb").toString();
    RocksDBUtil a = RocksDBUtil.loadDB(dir, false);
    assertSame(a, RocksDBUtil.loadDB(dir + "/.", false));
    a.put("k", "v");
    assertEquals("v", RocksDBUtil.loadDB(dir, false).get("k"));
    a.delete("k");
    assertNull(a.getAsByte("k"));
  }
}
