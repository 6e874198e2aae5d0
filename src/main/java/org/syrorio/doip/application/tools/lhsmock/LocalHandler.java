/*
 * Mock handle service backed by a RocksDB store under ./handleRecords/. It dispatches each request
 * map by its action field to the register, reregister, unregister or resolve handler. Records are
 * stored as the JSON of the request map, keyed by the identifier's bytes. Register, reregister and
 * unregister answer with a status of "1" or "0" plus a message. A successful resolve returns the
 * stored record itself.
 */
package org.syrorio.doip.application.tools.lhsmock;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

public class LocalHandler extends RegisterHandler {
  RocksDB db;
  String dbPath = "./handleRecords/";

  static {
    // The native library must be loaded before any Options or RocksDB object is created; the
    // static block does this once per class load.
    RocksDB.loadLibrary();
  }

  public LocalHandler() {
    // setCreateIfMissing lets the first run create the database directory; if the open fails, the
    // process exits.
    Options rockopts = new Options()
        .setCreateIfMissing(true);
    try {
      System.out.println("[The actual rocksdb path:] " + new File(dbPath).getAbsolutePath());
      db = RocksDB.open(rockopts, dbPath);
    } catch (RocksDBException e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  @Override
  public Map<String, String> HandleRequest(Map<String, String> postInfo) {
    Map<String, String> respMap = new HashMap<>();
    String action = postInfo.get("action");
    switch (action) {
      case "resolve":
        respMap = handleResolve(postInfo);
        break;
      case "register":
      // forceRegister and forceDelete are handled the same as register and unregister. Any other
      // action returns an empty map.
      case "forceRegister":
        respMap = handleRegister(postInfo);
        break;
      case "unregister":
      case "forceDelete":
        respMap = handleUnRegister(postInfo);
        break;
      case "reregister":
        respMap = handleReregister(postInfo);
        break;
      default:
        System.out.println("error response");
        break;
    }
    return respMap;
  }

  public Map<String, String> handleRegister(Map<String, String> reqMap) {
    Map<String, String> respMap = new HashMap<>();
    String prefix;
    // Picks the identifier prefix from hrType. For example, "dou" produces
    // 86.5000.470/dou.<random>_bdw, and an unlisted type produces a ukw. prefix.
    switch (reqMap.get("hrType")) {
      case "do":
        prefix = "do.";
        break;
      case "dou":
        prefix = "dou.";
        break;
      case "doip":
        prefix = "doip.";
        break;
      default:
        prefix = "ukw.";
        break;
    }
    // geneRandomID is inherited from RegisterHandler; the identifier's uniqueness depends on it.
    String identifier = "86.5000.470/" + prefix + geneRandomID() + "_bdw";
    // Removes the routing keys from the caller's own map, so the stored record holds only the
    // record fields plus the new identifier.
    reqMap.remove("action");
    reqMap.remove("hrType");
    reqMap.put("identifier", identifier);
    String handleRecord = new Gson().toJson(reqMap);
    try {
      db.put(identifier.getBytes(), handleRecord.getBytes());
      System.out.println("successful update do, identifier: " + identifier);
      respMap.put("identifier", identifier);
      respMap.put("status", "1");
      respMap.put("response", "register DO success, identifier: " + identifier);
    } catch (Exception e) {
      e.printStackTrace();
      respMap.put("status", "0");
      respMap.put("response", "respond failed from LHS");
    }
    return respMap;
  }

  public Map<String, String> handleReregister(Map<String, String> reqMap) {
    Map<String, String> respMap = new HashMap<>();
    if (reqMap.get("identifier") != null) {
      String identifier = reqMap.get("identifier");
      try {
        //req do not has action
        reqMap.remove("action");
        reqMap.remove("hrType");
        String handleRecord = new Gson().toJson(reqMap);
        // The stored record is replaced by the request's fields as a whole; nothing from the old
        // record is merged in.
        db.delete(identifier.getBytes());
        db.put(identifier.getBytes(), handleRecord.getBytes());
        System.out.println("successful update do, identifier: " + identifier);
        respMap.put("identifier", identifier);
        respMap.put("status", "1");
        respMap.put("response", "reRegister DO success, identifier: " + identifier);
      } catch (Exception e) {
        e.printStackTrace();
        respMap.put("status", "0");
        respMap.put("response", "unregister failed: " + e.getMessage());
      }
    } else {
      respMap.put("status", "0");
      respMap.put("response", "identifier not found");
    }
    return respMap;
  }

  public Map<String, String> handleUnRegister(Map<String, String> reqMap) {
    Map<String, String> respMap = new HashMap<>();
    if (reqMap.get("identifier") != null) {
      String identifier = reqMap.get("identifier");
      try {
        // A RocksDB delete of a key that is absent still succeeds, so status "1" is returned even
        // when nothing was stored.
        db.delete(identifier.getBytes());
        respMap.put("status", "1");
        respMap.put("response", "success delete: " + identifier);
      } catch (Exception e) {
        e.printStackTrace();
        respMap.put("status", "0");
        respMap.put("response", "unregister failed: " + e.getMessage());
      }
    } else {
      respMap.put("status", "0");
      respMap.put("response", "identifier not found");
    }
    return respMap;
  }

  public Map<String, String> handleResolve(Map<String, String> reqMap) {
    Map<String, String> respMap = new HashMap<>();
    if (reqMap.get("identifier") != null) {
      String identifier = reqMap.get("identifier");
      try {
        if (db.get(identifier.getBytes()) == null) {
          respMap.put("status", "0");
          respMap.put("response", "not exist");
        } else {
          String result = new String(db.get(identifier.getBytes()));
          // On success the stored record becomes the response map itself. It carries the record
          // fields, including identifier, but no status entry; the values come back as strings
          // because they were stored that way.
          respMap = new Gson().fromJson(result, HashMap.class);
        }
      } catch (Exception e) {
        e.printStackTrace();
        respMap.put("status", "0");
        respMap.put("response", "resolve failed: " + e.getMessage());
      }
    } else {
      respMap.put("status", "0");
      respMap.put("response", "identifier not found");
    }
    return respMap;
  }
}
