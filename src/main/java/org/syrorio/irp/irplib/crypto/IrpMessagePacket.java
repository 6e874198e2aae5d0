/*
 * Encodes an IrpMessage into one length-prefixed frame and decodes a frame body back. fromBytes
 * expects the bytes after the length field, as a length-field frame decoder leaves them.
 */
package org.syrorio.irp.irplib.crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.exception.IrpMessageEncodeException;

/**
 * The TCP frame of an IRP message, big-endian, the same bytes for the same message:
 * int length of the rest | byte flags (1 request, 2 requestDigestNeeded, 4 credential) |
 * int opCode | int responseCode | doid | doidValues | [signerDoid | signature];
 * each byte field is an int length (-1 for null) and its bytes.
 */
public class IrpMessagePacket {
  public final byte[] frame;

  private IrpMessagePacket(byte[] frame) {
    this.frame = frame;
  }

  public static IrpMessagePacket irpMessageToTCPPackets(IrpMessage msg) throws IrpMessageEncodeException {
    if (msg == null || msg.header == null) throw new IrpMessageEncodeException("no message header");
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bo);
      int flags = msg.header.isRequest ? 1 : 0;
      if (msg instanceof IrpResponse && ((IrpResponse) msg).requestDigestNeeded) flags |= 2;
      if (msg.credential != null) flags |= 4;
      // Placeholder, overwritten once the frame length is known.
      out.writeInt(0);
      out.writeByte(flags);
      out.writeInt(msg.header.opCode);
      out.writeInt(msg.header.responseCode);
      writeBytes(out, msg.doid);
      writeBytes(out, msg.doidValues);
      if (msg.credential != null) {
        writeBytes(out, msg.credential.signerDoid);
        writeBytes(out, msg.credential.signature);
      }
      byte[] frame = bo.toByteArray();
      // The length excludes its own 4 bytes. E.g. a request with null doid and values is 17 bytes
      // after it, making a 21-byte frame.
      ByteBuffer.wrap(frame).putInt(frame.length - 4);
      return new IrpMessagePacket(frame);
    } catch (IOException e) {
      throw new IrpMessageEncodeException(e.getMessage());
    }
  }

  public static byte[] toBytes(IrpMessagePacket packet) {
    // Hands out the internal array, not a copy.
    return packet.frame;
  }

  /** Decodes the bytes of a frame after its length field. */
  public static IrpMessage fromBytes(byte[] body) {
    ByteBuffer in = ByteBuffer.wrap(body);
    // Read as a signed byte; the flag bits still test correctly.
    int flags = in.get();
    int opCode = in.getInt();
    int responseCode = in.getInt();
    IrpMessage msg;
    if ((flags & 1) != 0) {
      // Built with a null DOID; the real one is read below.
      msg = new IrpRequest(opCode, null);
    } else {
      IrpResponse res = new IrpResponse(opCode, responseCode);
      res.requestDigestNeeded = (flags & 2) != 0;
      msg = res;
    }
    // Set again because the request constructor leaves responseCode unset.
    msg.header.responseCode = responseCode;
    msg.doid = readBytes(in);
    msg.doidValues = readBytes(in);
    // Java evaluates arguments left to right, so signerDoid is read before signature, matching the
    // write order.
    if ((flags & 4) != 0) msg.credential = new IrpMessage.Credential(readBytes(in), readBytes(in));
    return msg;
  }

  private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
    // A length of -1 marks null, so null and an empty array survive the round trip as different
    // values.
    out.writeInt(b == null ? -1 : b.length);
    if (b != null) out.write(b);
  }

  private static byte[] readBytes(ByteBuffer in) {
    int len = in.getInt();
    if (len < 0) return null;
    byte[] b = new byte[len];
    // A body shorter than its lengths claim throws BufferUnderflowException.
    in.get(b);
    return b;
  }
}
