/*
 * Checks that loading a missing config file returns null, and that a saved config loads back with
 * equal repoID, listeners and LHSProxyAddress while the unset certPath stays null.
 */
package org.syrorio.doip.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DoipServiceConfigTest {

    @Test
    public void missingFileGivesNullAndSavedConfigLoadsBack() throws Exception {
        File dir = Files.createTempDirectory("doipconf").toFile();
        assertNull(DoipServiceConfig.loadFromConfigFile(new File(dir, "absent.json").getPath()));

        DoipServiceConfig conf = new DoipServiceConfig();
        conf.repoID = "86.5000.470/doip.repo_bdw";
        // listeners is held as a JSON string, not as a parsed list.
        conf.listeners = "[{\"url\":\"tcp://127.0.0.1:21042\",\"protocolVersion\":\"2.1\"}]";
        conf.LHSProxyAddress = "http://127.0.0.1:8086/";
        String path = new File(dir, "repo.json").getPath();
        conf.save(path);

        DoipServiceConfig loaded = DoipServiceConfig.loadFromConfigFile(path);
        assertEquals(conf.repoID, loaded.repoID);
        assertEquals(conf.listeners, loaded.listeners);
        assertEquals(conf.LHSProxyAddress, loaded.LHSProxyAddress);
        assertNull(loaded.certPath);
    }
}
