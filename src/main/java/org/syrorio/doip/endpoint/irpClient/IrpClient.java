/*
 * Turns each handle-record operation into one form-encoded POST to lhsAddress and reads a flat
 * JSON object of strings back. register and reRegister flatten the record's handle values into
 * form fields and add the action and identifying fields. resolve rebuilds a HandleRecordBase from
 * the reply, and unRegister returns the reply's response text. Each call opens a new connection,
 * and no state is kept between calls.
 */
package org.syrorio.doip.endpoint.irpClient;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.syrorio.doip.core.model.handleRecord.HandleRecordBase;

/**
 * Client of the handle service (LHS): each call is an HTTP POST of form fields (action, hrType,
 * identifier and the record's values, flat) answered by a JSON map. A "status":"0" answer is a
 * failure and is thrown as IOException.
 */
public class IrpClient {
  final String lhsAddress;

  public IrpClient(String lhsAddress) {
    this.lhsAddress = lhsAddress;
  }

  /** Registers the record and returns the identifier the LHS issued. */
  public String register(HandleRecordBase hr) throws IOException {
    Map<String, String> req = values(hr);
    req.put("action", "register");
    req.put("hrType", hr.hrType());
    // The record's values go in first and action and hrType after them, so a handle value with
    // either name is overwritten.
    return post(req).get("identifier");
  }

  /** Stores the record under its handle (replacing what was there). */
  public String reRegister(HandleRecordBase hr) throws IOException {
    Map<String, String> req = values(hr);
    req.put("action", "reregister");
    // The identifier is the record's handle; a null handle leaves the field out, since post skips
    // null values.
    req.put("identifier", hr.handle);
    return post(req).get("identifier");
  }

  public HandleRecordBase resolve(String identifier) throws IOException {
    Map<String, String> req = new HashMap<>();
    req.put("action", "resolve");
    req.put("identifier", identifier);
    Map<String, String> resp = post(req);
    HandleRecordBase hr = new HandleRecordBase();
    // The identifier is removed first, so every other key of the reply becomes a handle value,
    // including status or response if the LHS sends them.
    hr.handle = resp.remove("identifier");
    resp.forEach(hr.handleValues::addProperty);
    return hr;
  }

  public String unRegister(String identifier) throws IOException {
    Map<String, String> req = new HashMap<>();
    req.put("action", "unregister");
    req.put("identifier", identifier);
    return post(req).get("response");
  }

  static Map<String, String> values(HandleRecordBase hr) {
    Map<String, String> m = new HashMap<>();
    for (Map.Entry<String, JsonElement> v : hr.handleValues.entrySet()) {
      JsonElement e = v.getValue();
      // JSON null maps to null, which post drops. Strings and numbers map to their plain text, so
      // 5 becomes "5". Objects and arrays are kept as JSON text, such as {"k":1}.
      m.put(v.getKey(), e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }
    return m;
  }

  Map<String, String> post(Map<String, String> form) throws IOException {
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> f : form.entrySet()) {
      // Null values are skipped, so a field is left out by mapping it to null.
      if (f.getValue() == null) continue;
      if (body.length() > 0) body.append('&');
      body.append(URLEncoder.encode(f.getKey(), StandardCharsets.UTF_8)).append('=')
          .append(URLEncoder.encode(f.getValue(), StandardCharsets.UTF_8));
    }
    HttpURLConnection conn = (HttpURLConnection) new URL(lhsAddress).openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = conn.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    String json;
    // getInputStream throws IOException on an HTTP error status, so such replies never reach the
    // status check below.
    try (InputStream in = conn.getInputStream()) {
      json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // The reply must be a flat object; a nested value makes Gson throw a runtime exception rather
    // than IOException. An empty body parses to null.
    Map<String, String> resp = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
    // "0" is the only status treated as failure; a missing status counts as success. A null parse
    // is reported with the raw text.
    if (resp == null || "0".equals(resp.get("status"))) {
      throw new IOException("LHS " + form.get("action") + " failed: " + (resp == null ? json : resp.get("response")));
    }
    return resp;
  }
}
