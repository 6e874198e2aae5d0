/*
 * Sets SimpleRepositoryMain's static config and a RocksDB storage in a temp directory, then runs
 * initialUserAccount. It checks that the object stored under the repository id holds the username
 * admin and a password that verifies as a bcrypt hash of admin.
 */
package org.syrorio.doip.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.junit.Test;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.implementation.DoStorageRocksDBImpl;

public class SimpleRepositoryMainTest {

    /** The first start stores the user of account.json (admin/admin), its password as a bcrypt hash. */
    @Test
    public void accountUserIsStoredWithHashedPassword() throws Exception {
        // These statics are shared across the JVM and must be set before initialUserAccount runs.
        SimpleRepositoryMain.localConfig = new DoipServiceConfig();
        SimpleRepositoryMain.localConfig.repoID = "86.5000.470/doip.accountTest";
        SimpleRepositoryMain.doStorage = new DoStorageRocksDBImpl(Files.createTempDirectory("rocksdb").toString());
        SimpleRepositoryMain.initialUserAccount();

        // The user object is looked up under the repoID itself.
        DigitalObject user = SimpleRepositoryMain.doStorage.getDoByID("86.5000.470/doip.accountTest");
        assertEquals("admin", user.attributes.get("username").getAsString());
        // checkPassword takes the stored hash and the plain password; a stored plain-text value
        // would fail this check.
        assertTrue(OpenBSDBCrypt.checkPassword(user.attributes.get("password").getAsString(), "admin".toCharArray()));
    }
}
