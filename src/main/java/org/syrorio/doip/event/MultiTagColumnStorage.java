/*
 * Contract for string rows grouped by tag and read back by index or offset window.
 */
package org.syrorio.doip.event;

import java.util.List;

public interface MultiTagColumnStorage {
  void put(String tag, String row);
  String get(String tag, long index);
  long size(String tag);
  List<String> queryByOffset(String tag, long offset, int count);
}
