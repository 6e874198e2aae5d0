/*
 * Turns request/response pairs, in either IRP or DOIP form, into AuditLog records and passes each
 * one to addLog. Each extract call stamps the current time and copies the id, operation and status
 * from the messages. It fingerprints both messages by serializing them to bytes and applying
 * Arrays.hashCode, and reads the signers from the credentials. DOIP records also get an object
 * type, taken from the response if it has one. Any exception while building a record is printed,
 * and that record is not passed on.
 */
package org.syrorio.doip.audit;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.syrorio.doip.codec.NaiveEnvelopeToDoMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.exception.MessageCodecException;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;
import org.syrorio.irp.irplib.crypto.IrpMessagePacket;
import org.syrorio.irp.irplib.exception.IrpMessageEncodeException;

public class AuditLogPool {
  static Logger LOGGER = Logger.getLogger(AuditLogPool.class);
  static NaiveEnvelopeToDoMessage converter = new NaiveEnvelopeToDoMessage();

  public static void addLog(AuditLog auditLog)
  {
  }

  public static void extract(IrpMessage request, IrpMessage response) {
    try {
      AuditLog log = new AuditLog();
      log.timestamp = System.currentTimeMillis();
      log.doid = request.getDoid();
      // The numeric opcode and response code are turned into readable strings before storing.
      log.op = IrpMessageCode.toOpStr(request.header.opCode);
      log.status_code = IrpMessageCode.getResponseCodeInfo(response.header.responseCode);
      log.request_hash = calculateHash(request);
      log.response_hash = calculateHash(response);
      log.client = getSigner(request);
      log.server = getSigner(response);
      addLog(log);
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  private static String getSigner(IrpMessage msg) {
    try {
      // The signer id bytes are decoded with the platform default charset; a null credential
      // throws here and yields null.
      return new String(msg.credential.signerDoid);
    }catch(Exception e){
      return null;
    }
  }

  public static String calculateHash(IrpMessage msg) {
    // If encoding fails, toByteArray returns null and Arrays.hashCode(null) is 0, so the result is
    // "0".
    return "" + Arrays.hashCode(toByteArray(msg));
  }

  private static byte[] toByteArray(IrpMessage msg) {
    try {
      return IrpMessagePacket.toBytes(IrpMessagePacket.irpMessageToTCPPackets(msg));
    } catch (IrpMessageEncodeException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static String calculateHash(DoipMessage msg) {
    // A codec failure gives an empty array, whose Arrays.hashCode is 1, so the result is "1".
    return "" + Arrays.hashCode(toByteArray(msg));
  }

  public static byte[] toByteArray(DoipMessage msg) {
    // The direct buffer is released in finally, so it is freed on both success and codec failure.
    ByteBuf buf = Unpooled.directBuffer();
    try {
      converter.messageToByteBuf(msg, buf);
      // Copy exactly the bytes the converter wrote, before the buffer is released.
      int size = buf.readableBytes();
      byte[] all = new byte[size];
      buf.readBytes(all);
      return all;
    } catch (MessageCodecException e) {
      e.printStackTrace();
    } finally {
      buf.release();
    }
    return new byte[0];
  }

  public static void extract(DoipMessage request, DoipMessage response) {
    try {
      AuditLog log = new AuditLog();
      log.timestamp = System.currentTimeMillis();
      // A null header, parameters or response here throws, and the catch below drops the whole
      // record.
      log.doid = request.header.parameters.id;
      log.op = request.header.parameters.operation;
      log.status_code = response.header.parameters.response.getName();
      log.request_hash = calculateHash(request);
      log.response_hash = calculateHash(response);
      log.doType = getMergedType(request, response);
      log.client = getSigner(request);
      log.server = getSigner(response);
      addLog(log);
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  private static String getMergedType(DoipMessage request, DoipMessage response) {
    // The response type takes precedence; the request type is used only when the response gives
    // none.
    String type = getDoType(response);
    if(type != null){
      return type;
    }
    return getDoType(request);
  }

  private static String getDoType(DoipMessage msg) {
    try {
      if(msg == null || msg.header.parameters.attributes == null){
        return null;
      }
      JsonObject attribute = msg.header.parameters.attributes;
      if(!attribute.has("type")){
        return null;
      }

      // A type value that is not a JSON primitive makes getAsString throw, which is caught and
      // returns null.
      return attribute.get("type").getAsString();
    }catch(Exception e){
      return null;
    }
  }

  private static String getSigner(DoipMessage msg) {
    try {
      // A null message, credential or credential attributes returns null instead of calling
      // getSigner.
      if(msg == null || msg.credential == null || msg.credential.attributes == null){
        return null;
      }
      return msg.credential.getSigner();
    }catch(Exception e){
      return null;
    }
  }
}
