/*
 * Runs DoStorageRocksDBImpl against a fresh temporary directory. The first test stores an object
 * with one attribute and two elements, reads it back, updates an attribute, reads a single
 * element, then deletes the object and checks that deleted and unknown ids give null. The second
 * test swaps in a read-only RocksDB handle so that store and delete must throw RuntimeException.
 */
package org.syrorio.doip.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;

import org.junit.Test;
import org.rocksdb.RocksDB;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.digitalObject.Element;

public class DoStorageRocksDBImplTest {

    @Test
    public void storeGetUpdateElementDelete() throws Exception {
        // A new temporary directory per test keeps earlier data out of the database.
        DoStorage storage = new DoStorageRocksDBImpl(Files.createTempDirectory("dostore").toString());
        DigitalObject digitalObject = new DigitalObject("86.5000.470/do.test", DoType.DO);
        digitalObject.addAttribute("owner", "alice");
        Element first = new Element("e1", "bytes");
        first.setData(new byte[] {1, 2, 3});
        Element second = new Element("e2", "text");
        second.setData("hello".getBytes());
        digitalObject.addElements(first);
        digitalObject.addElements(second);
        storage.storeDo(digitalObject);

        DigitalObject loaded = storage.getDoByID(digitalObject.id);
        // The stored object and the loaded one must give the same toString output.
        assertEquals(digitalObject.toString(), loaded.toString());
        assertEquals(DoType.DO, loaded.type);

        // Adding the same key again replaces alice with bob, as the assertion after updateDo
        // shows.
        digitalObject.addAttribute("owner", "bob");
        storage.updateDo(digitalObject);
        assertEquals("bob", storage.getDoByID(digitalObject.id).attributes.get("owner").getAsString());
        // The element data written by storeDo is still readable after updateDo.
        assertArrayEquals("hello".getBytes(), storage.getElement(digitalObject.id, "e2").getData());

        storage.deleteDoByID(digitalObject.id);
        assertNull(storage.getDoByID(digitalObject.id));
        assertNull(storage.getDoByID("86.5000.470/do.unknown"));
    }

    @Test
    public void failedWriteIsThrown() throws Exception {
        String path = Files.createTempDirectory("dostore").toString();
        DoStorageRocksDBImpl storage = new DoStorageRocksDBImpl(path);
        // The writable handle is closed first, then the db field is replaced with a read-only
        // handle on the same path, so write calls fail inside RocksDB.
        storage.db.close();
        storage.db = RocksDB.openReadOnly(path);
        assertThrows(RuntimeException.class, () -> storage.storeDo(new DigitalObject("86.5000.470/do.test", DoType.DO)));
        assertThrows(RuntimeException.class, () -> storage.deleteDoByID("86.5000.470/do.test"));
    }
}
