/*
 * Stores each object's bytes in a key-value table as numbered chunks under keys made of the object
 * id, a slash and the chunk index, counted from 0. Reads and writes turn a byte offset into a
 * chunk index plus a position inside that chunk, then walk consecutive chunks. Delete and size
 * stop at the first missing or empty chunk, and has looks only at chunk 0.
 */
package org.syrorio.doip.sbyterepo;

import java.io.ByteArrayOutputStream;

import org.syrorio.doip.RocksDBUtil;

public class AutoSplitByteArrayStorage {
  RocksDBUtil doTable;
  /**
   * Chunk size in bytes (1048576); offsets are divided by it to find the chunk index.
   */
  static final int buffSize = 1024 * 1024;

  public AutoSplitByteArrayStorage(RocksDBUtil table) {
    this.doTable = table;
  }

  // offset ,length
  public byte[] readDOBytes(String doid, long offset, long length) {
    // TODO check negative
    long offsetPos = offset / buffSize;
    ByteArrayOutputStream bo = new ByteArrayOutputStream();

    // Position inside the first chunk; for example, offset 1500000 gives chunk 1 and readPos
    // 1500000 - 1048576 = 451424.
    int readPos = (int) (offset - offsetPos * buffSize);
    int readedCount = 0;
    // readPos applies only to the first chunk and is reset after it, and each copy is capped at
    // the bytes still wanted, so the result never exceeds length.
    for (long i = offsetPos; i * buffSize <= offset + length; i++) {
      String key = doid + "/" + i;
      byte[] data = doTable.getAsByte(key);
      // A missing or empty chunk marks the end, so a read past the end returns a shorter, possibly
      // empty, array.
      if (data == null || data.length == 0)
        break;
      int dataleft = data.length - readPos;
      int len = dataleft;
      if (dataleft >= length - readedCount) {
        len = (int) (length - readedCount);
      }
      bo.write(data, readPos, len);
      readPos = 0;
      readedCount += len;
    }
    return bo.toByteArray();
  }

  /**
   * Writes the first length bytes of data at offset, reading, changing and storing each affected
   * chunk; data must hold at least length bytes.
   */
  public void updateDOBytes(String doid, long offset, long length, byte[] data) {
    // TODO deal with concurrency.
    int offsetPos = (int) (offset / buffSize);
    // fill missing chunks before the offset with zeroed full-size blocks
    for (long i = 0; i < offsetPos; i++) {
      String key = doid + "/" + i;
      if (doTable.getAsByte(key) == null) {
        doTable.put(key, new byte[buffSize]);
      }
    }
    int writePos = (int) (offset - offsetPos * buffSize);
    int readPos = 0;
    for (long i = offsetPos; i * buffSize < offset + length; i++) {
      String key = doid + "/" + i;
      byte[] toUpdate = doTable.getAsByte(key);
      // A chunk that does not exist yet is created just large enough for the remaining bytes, up
      // to one full chunk.
      if (toUpdate == null) {
        if ((length - readPos) < buffSize) {
          toUpdate = new byte[(int) (length - readPos)];
        } else {
          toUpdate = new byte[buffSize];
        }
      }
      // A short chunk is grown when the write runs past its end: to writePos plus the remaining
      // bytes if that fits, else to a full chunk; for example, a 100-byte chunk written at 80 with
      // 50 bytes left becomes 130 bytes.
      if (toUpdate.length < buffSize && toUpdate.length - writePos < length - readPos) {
        byte[] appended;
        if ((length - readPos) < (buffSize - writePos))
          appended = new byte[(int) ((writePos + length - readPos))];
        else
          appended = new byte[buffSize];
        System.arraycopy(toUpdate, 0, appended, 0, toUpdate.length);
        toUpdate = appended;
      }
      // Copies as much as fits here; the rest goes to the next index, starting at its position 0.
      int space = toUpdate.length - writePos;
      int len;
      if (space >= length - readPos)
        len = (int) (length - readPos);
      else
        len = space;
      System.arraycopy(data, readPos, toUpdate, writePos, len);
      writePos = 0;
      readPos += len;
      // Each chunk is stored as soon as it is filled, so a failure midway leaves the earlier
      // chunks already written.
      doTable.put(key, toUpdate);
    }
  }

  /**
   * Removes chunks 0, 1, 2 and so on up to the first missing one; exceptions are printed and
   * swallowed, so callers see no failure.
   */
  public void delete(String doid) {
    try {
      for (int i = 0;; i++) {
        String key = doid + "/" + i;
        byte[] data = doTable.getAsByte(key);
        if (data == null || data.length <= 0)
          break;
        doTable.delete(key);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean has(String doid) {
    try {
      byte[] data = doTable.getAsByte(doid + "/" + 0);
      if (data == null || data.length <= 0)
        return false;
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Sums the lengths of consecutive chunks from 0; returns -1 when chunk 0 is missing or on any
   * exception, so it never returns 0.
   */
  public long size(String doid) {
    try {
      long size = 0;
      for (int i = 0;; i++) {
        byte[] data = doTable.getAsByte(doid + "/" + i);
        if (data == null || data.length <= 0)
          break;
        size += data.length;
      }
      if (size == 0) {
        return -1;
      }
      return size;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }
}
