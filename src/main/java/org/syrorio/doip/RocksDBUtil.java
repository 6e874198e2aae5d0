package org.syrorio.doip;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.syrorio.doip.event.KVStore;

/**
 * A RocksDB folder with string and byte values. RocksDB locks its folder, so there is one open
 * instance per path, shared by every caller that loads it. Errors are thrown unchecked.
 */
public class RocksDBUtil implements KVStore {
  static {
    // The native library must be loaded before any RocksDB call, and the static block runs once
    // per class load.
    RocksDB.loadLibrary();
  }

  private static final Map<String, RocksDBUtil> OPENED = new ConcurrentHashMap<>();
  private final RocksDB db;

  private RocksDBUtil(RocksDB db) {
    this.db = db;
  }

  /** readOnly opens the folder without writing to it; every caller passes false. */
  public static RocksDBUtil loadDB(String path, boolean readOnly) {
    // Normalizing the absolute path makes ./doTable and doTable the same key, so the folder lock
    // is taken only once.
    String key = new File(path).getAbsoluteFile().toPath().normalize().toString();
    // computeIfAbsent opens at most once per key. If opening throws, nothing is cached and the
    // next call tries again.
    return OPENED.computeIfAbsent(key, k -> {
      try {
        Options options = new Options().setCreateIfMissing(true);
        // The first caller's readOnly wins, and later calls for the same path get that instance
        // whatever they pass.
        return new RocksDBUtil(readOnly ? RocksDB.openReadOnly(options, k) : RocksDB.open(options, k));
      } catch (RocksDBException e) {
        throw new IllegalStateException("cannot open " + k, e);
      }
    });
  }

  public String get(String key) {
    byte[] value = getAsByte(key);
    // A missing key returns null.
    return value == null ? null : new String(value, StandardCharsets.UTF_8);
  }

  public byte[] getAsByte(String key) {
    try {
      return db.get(key.getBytes(StandardCharsets.UTF_8));
    } catch (RocksDBException e) {
      throw new IllegalStateException(e);
    }
  }

  public void put(String key, String value) {
    put(key, value.getBytes(StandardCharsets.UTF_8));
  }

  public void put(String key, byte[] value) {
    try {
      db.put(key.getBytes(StandardCharsets.UTF_8), value);
    } catch (RocksDBException e) {
      throw new IllegalStateException(e);
    }
  }

  public void delete(String key) {
    try {
      db.delete(key.getBytes(StandardCharsets.UTF_8));
    } catch (RocksDBException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The caller must close the returned iterator.
   */
  public RocksIterator newIterator() {
    return db.newIterator();
  }
}
