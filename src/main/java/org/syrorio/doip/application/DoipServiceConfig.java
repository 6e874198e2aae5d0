/*
 * Holds a DOIP service's startup settings as public string fields and moves them to and from a
 * JSON file with Gson. loadFromConfigFile reads a whole file into one object, and save writes the
 * current field values back out.
 */
package org.syrorio.doip.application;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

public class DoipServiceConfig {

    static Logger logger = Logger.getLogger(DoipServiceConfig.class);

    public String serviceName;
    public String serviceDescription;
    public String listeners;
    public String ownerHandle;
    public String repoID;
    public String type;
    public String LHSProxyAddress;

    public String certPath;
    public String certPassword;

    /**
     * Any failure while reading or parsing, such as a missing file or malformed JSON, is swallowed
     * and returned as null, which the launchers treat as a cue to fall back on built-in defaults.
     */
    public static DoipServiceConfig loadFromConfigFile(String filePath){
        logger.info("load config from: " + filePath);
        try {
            String configJson = readFile(filePath);
            return new Gson().fromJson(configJson, DoipServiceConfig.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static String readFile(String path) throws Exception {
        File file = new File(path);
        logger.debug("conf file absolute path: " + file.getAbsolutePath());
        StringBuilder configJson = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(file));
        // Lines are joined with no separator, which JSON parsing tolerates because line breaks
        // between tokens are only whitespace.
        String line = br.readLine();
        while (line != null) {
            configJson.append(line);
            line = br.readLine();
        }
        br.close();
        return configJson.toString();
    }

    public void save(String filePath) throws IOException {
        File f = new File(filePath);
        logger.info("config file path: " + f.getAbsolutePath());
        FileWriter fw = new FileWriter(f);
        fw.write(new Gson().toJson(this));
        fw.flush();
    }


}
