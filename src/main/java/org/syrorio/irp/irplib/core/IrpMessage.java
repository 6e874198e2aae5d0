package org.syrorio.irp.irplib.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/** An IRP message: header codes, the target DOID, its values (JSON bytes) and an optional signature. */
public class IrpMessage {
  public Header header = new Header();
  public byte[] doid;
  public byte[] doidValues;
  public Credential credential;

  public static class Header {
    public int opCode;
    public int responseCode;
    public boolean isRequest;
  }

  /** signerDoid: the signer's public key (hex, as bytes); signature: over the message without it. */
  public static class Credential {
    public byte[] signerDoid;
    public byte[] signature;

    public Credential(byte[] signerDoid, byte[] signature) {
      this.signerDoid = signerDoid;
      this.signature = signature;
    }
  }

  /**
   * doid bytes decoded as UTF-8; null when unset.
   */
  public String getDoid() {
    return doid == null ? null : new String(doid, StandardCharsets.UTF_8);
  }

  public static byte[] fromJson2Byte(JsonObject json) {
    return json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Throws if the bytes are not a JSON object.
   */
  public static JsonObject fromByte2Json(byte[] bytes) {
    return bytes == null ? null : JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
  }
}
