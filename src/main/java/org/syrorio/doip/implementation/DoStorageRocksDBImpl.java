/*
 * Stores digital objects in a local RocksDB database, keyed by each object's id bytes and valued
 * by the codec's byte encoding. The constructor opens the database handle that the reads and
 * writes go through. Element lookup loads a whole object and scans its elements.
 */
package org.syrorio.doip.implementation;

import java.io.File;

import org.apache.log4j.Logger;
import org.syrorio.doip.core.codec.DigitalObjectCodec;
import org.syrorio.doip.core.codec.DigitalObjectCodecImpl;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.Element;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

public class DoStorageRocksDBImpl implements DoStorage {
    static Logger logger = Logger.getLogger(DoStorageRocksDBImpl.class);

    static {
        // Loads RocksDB's native library once, when the class loads, before any database can be
        // opened.
        RocksDB.loadLibrary();
    }

    RocksDB db;
    String dbPath = "./rocksdb/";
    DigitalObjectCodec doCodec = new DigitalObjectCodecImpl();

    public DoStorageRocksDBImpl() {
        this("./rocksdb/");
    }

    public DoStorageRocksDBImpl(String dbPath) {
        this.dbPath = dbPath;
        // setCreateIfMissing lets open create a new database at dbPath when none exists.
        final Options rockopts = new Options().setCreateIfMissing(true);
        try {
            logger.info("[The actual rocksdb path:] " + new File(dbPath).getAbsolutePath());
            db = RocksDB.open(rockopts, dbPath);

        } catch (final RocksDBException e) {
            e.printStackTrace();
            // If the database cannot be opened, the JVM exits with status 1.
            System.exit(1);
        }

    }

    @Override
    public DigitalObject getDoByID(String id) {
        try {
            // Any exception from the read or the decode is printed and returned as null.
            return doCodec.ByteArrayToDo(db.get(id.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void storeDo(DigitalObject digitalObject) {
        try {
            db.put(digitalObject.id.getBytes(), doCodec.DoToByteArray(digitalObject));
        } catch (RocksDBException e) {
            e.printStackTrace();
            // RocksDB write errors are rethrown unchecked, wrapped in IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void deleteDoByID(String id) {
        try {
            db.delete(id.getBytes());
        } catch (RocksDBException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void updateDo(DigitalObject digitalObject) {
        // These are two separate writes, so if storeDo throws, the old value is already deleted.
        deleteDoByID(digitalObject.id);
        storeDo(digitalObject);

    }

    @Override
    public Element getElement(String doId, String elementID) {
        DigitalObject digitalObject = getDoByID(doId);
        // Returns the first element whose id matches, or null if none does; a null object from
        // getDoByID makes this loop throw NullPointerException.
        for (Element e : digitalObject.elements)
            if (e.id.equals(elementID))
                return e;
        return null;
    }
}
