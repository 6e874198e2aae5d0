/*
 * Keeps a JSON configuration in one file on disk and reads it back either as a raw JsonObject or
 * mapped by Gson into an EndpointConfig. Storing replaces the whole file. Read errors are printed
 * and give null; write errors are printed and dropped.
 */
package org.syrorio.doip.audit.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.syrorio.doip.audit.EndpointConfig;

public class FileStorage implements ConfigStorage {
    File f;

    public FileStorage(String path) {
        // Making the path absolute gives a bare file name like "config.json" a parent directory,
        // so getParentFile below does not return null.
        f = new File(path).getAbsoluteFile();
        if (!f.getParentFile().exists())
            f.getParentFile().mkdirs();
    }

    @Override
    public JsonObject load() {
        try {
            // The top-level JSON value must be an object; an array or primitive throws here and so
            // yields null.
            return JsonParser.parseReader(new FileReader(f)).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public EndpointConfig loadAsEndpointConfig() {
        try {
            return new Gson().fromJson(load(), EndpointConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void store(JsonObject jsonObject) {
        try {
            // Passing false truncates any existing content instead of appending.
            FileWriter fileWriter = new FileWriter(f, false);
            fileWriter.write(jsonObject.toString());
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
