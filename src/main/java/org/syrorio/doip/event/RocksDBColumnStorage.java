package org.syrorio.doip.event;

import java.util.ArrayList;
import java.util.List;

import org.syrorio.doip.RocksDBUtil;

/**
 * One append-only column of rows per tag, kept in a RocksDBUtil: row i of a tag under
 * "tag/i", the tag's row count under "tag/size".
 */
public class RocksDBColumnStorage implements MultiTagColumnStorage {
  private final RocksDBUtil db;

  public RocksDBColumnStorage(RocksDBUtil db) {
    this.db = db;
  }

  @Override
  public synchronized void put(String tag, String row) {
    // The row is written before the count, so reads bounded by size() only reach the new index
    // once its row key exists.
    long size = size(tag);
    db.put(tag + "/" + size, row);
    db.put(tag + "/size", String.valueOf(size + 1));
  }

  @Override
  public String get(String tag, long index) {
    return db.get(tag + "/" + index);
  }

  @Override
  public long size(String tag) {
    String size = db.get(tag + "/size");
    // A tag that was never written has no size key and counts as empty.
    return size == null ? 0 : Long.parseLong(size);
  }

  @Override
  public List<String> queryByOffset(String tag, long offset, int count) {
    List<String> rows = new ArrayList<>();
    // The range is clipped to [0, size): offset -2 and count 5 on a 10-row tag return rows 0 to 2.
    for (long i = Math.max(0, offset); i < Math.min(size(tag), offset + count); i++) {
      rows.add(get(tag, i));
    }
    return rows;
  }
}
