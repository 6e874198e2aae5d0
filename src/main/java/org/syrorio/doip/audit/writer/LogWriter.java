/*
 * Base for audit writers: subclasses turn an IRP or DOIP request/response pair into an AuditLog
 * through extract and deliver it through write. The static helpers give them one shared way to
 * split a DOID into prefix, repo and data id, to read the signer from a message credential, and to
 * hash a message by encoding it to bytes and taking Arrays.hashCode. The helpers return null or an
 * empty array instead of throwing when a message cannot be read or encoded.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.syrorio.doip.codec.NaiveEnvelopeToDoMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.exception.MessageCodecException;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.crypto.IrpMessagePacket;
import org.syrorio.irp.irplib.exception.IrpMessageEncodeException;

public abstract class LogWriter {
  /**
   * Shared no-op callback for sends whose replies are ignored.
   */
  static DoipMessageCallback emptyCallback = new DoipMessageCallback() {
    @Override
    public void onResult(DoipMessage msg) {}
  };
  public abstract void write(AuditLog log);

  public abstract AuditLog extract(EndpointContext ctx, IrpMessage request, IrpMessage response);

  public abstract AuditLog extract(EndpointContext ctx, DoipMessage request, DoipMessage response);

  /**
   * One static codec instance used by every DOIP toByteArray call.
   */
  private static NaiveEnvelopeToDoMessage converter = new NaiveEnvelopeToDoMessage();
  /**
   * Example: "86.5000/repo/obj" gives prefix "86.5000", repo "repo" and data id "obj".
   * "86.5000/obj" sets both repo and data id to "obj". With no slash, the whole string becomes the
   * prefix and the other two are null. The scan stops at two slashes, so any later slashes stay
   * inside the data id.
   */
  protected static void extractDOID(AuditProtocalLog.DoidInfo log, String doid) {
    List<Integer> pos = new ArrayList<>();
    for (int i = 0; i < doid.length() && pos.size() < 2; i++){
      if (doid.charAt(i) == '/')
        pos.add(i);
    }
    switch (pos.size()){
      case 1:
        log.do_repo = log.do_data_id = doid.substring(pos.get(0) + 1, doid.length());
        log.do_prefix = doid.substring(0, pos.get(0));
        break;
      case 2:
        log.do_data_id = doid.substring(pos.get(1) + 1, doid.length());
        log.do_repo = doid.substring(pos.get(0) + 1, pos.get(1));
        log.do_prefix = doid.substring(0, pos.get(0));
        break;
      default:
        log.do_data_id = null;
        log.do_repo = null;
        log.do_prefix = doid;
    }
  }

  protected static String getSigner(DoipMessage msg) {
    try {
      if (msg == null || msg.credential == null) return null;
      if (msg.credential.attributes == null) return null;
      return msg.credential.getSigner();
    } catch (Exception e) {
      return null;
    }
  }

  protected static String getSigner(IrpMessage msg) {
    try {
      return new String(msg.credential.signerDoid);
    } catch (Exception e) {
      return null;
    }
  }

  public static String calculateHash(IrpMessage msg) {
    // If encoding fails, toByteArray returns null, which Arrays.hashCode turns into "0".
    return "" + Arrays.hashCode(toByteArray(msg));
  }

  protected static byte[] toByteArray(IrpMessage msg) {
    try {

      return IrpMessagePacket.toBytes(IrpMessagePacket.irpMessageToTCPPackets(msg));
    } catch (IrpMessageEncodeException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static String calculateHash(DoipMessage msg) {
    return "" + Arrays.hashCode(toByteArray(msg));
  }
  public static String calculateHash(byte[] msg) {
    return "" + Arrays.hashCode(msg);
  }

  protected static byte[] toByteArray(DoipMessage msg) {
    // The direct buffer is released in finally whether or not encoding succeeds.
    ByteBuf buf = Unpooled.directBuffer();
    try {

      converter.messageToByteBuf(msg, buf);
      int size = buf.readableBytes();
      byte[] all = new byte[size];
      buf.readBytes(all);
      return all;
    } catch (MessageCodecException e) {
      e.printStackTrace();
    } finally {
      buf.release();
    }
    // On an encoding failure this returns an empty array, whose Arrays.hashCode is 1, so the hash
    // comes out as "1".
    return new byte[0];
  }

  /*
    Returns the "type" attribute of the response, falling back to that of the request.
   */
  private static String getMergedType(DoipMessage request, DoipMessage response) {
    String type = getDoType(response);
    if (type != null) {
      return type;
    } else {
      return getDoType(request);
    }
  }

  /**
   * Any exception, including a type value that is not a string, makes this return null, so
   * getMergedType falls back to the request.
   */
  private static String getDoType(DoipMessage msg) {
    try {
      if (msg == null) return null;
      if (msg.header.parameters.attributes == null) return null;
      JsonObject attribute = msg.header.parameters.attributes;
      if (!attribute.has("type")) return null;
      return attribute.get("type").getAsString();
    } catch (Exception e) {
      return null;
    }
  }
}
