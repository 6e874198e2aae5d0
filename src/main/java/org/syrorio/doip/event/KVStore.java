/*
 * String key-value store contract that also exposes a RocksDB iterator.
 */
package org.syrorio.doip.event;

import org.rocksdb.RocksIterator;

public interface KVStore {
  RocksIterator newIterator();
  void put(String key, String value);
  String get(String key);
}
