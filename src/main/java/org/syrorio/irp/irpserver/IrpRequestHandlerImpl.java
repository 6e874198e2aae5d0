/*
 * Answers IRP requests from a concurrent map of DOID strings to value bytes, shared through the
 * public records field. onRequest switches on the header's op code. Both resolution codes look the
 * DOID up. Create stores the request's values under a new key built from the requested DOID and a
 * random UUID. Delete removes the key. A missing key, absent values or an unknown op code give an
 * error response rather than an exception.
 */
package org.syrorio.irp.irpserver;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.util.EncoderUtils;

/** Serves resolve, register and unregister against its own in-memory record store. */
public class IrpRequestHandlerImpl {
  /** DOID to its values (JSON bytes). */
  public final Map<String, byte[]> records = new ConcurrentHashMap<>();

  public IrpMessage onRequest(ChannelHandlerContext ctx, IrpMessage msg) {
    int op = msg.header.opCode;
    String doid = msg.getDoid();
    // The response starts as a success; every error path returns a separate error response instead
    // of changing this one.
    IrpResponse res = new IrpResponse(op, IrpMessageCode.RC_SUCCESS);
    switch (op) {
      case IrpMessageCode.OC_RESOLUTION:
      case IrpMessageCode.OC_RESOLUTION_DOID:
        // A null DOID is treated as missing without a lookup, because ConcurrentHashMap.get throws
        // on a null key.
        res.doidValues = doid == null ? null : records.get(doid);
        if (res.doidValues == null) return notFound(op, doid);
        // The reply echoes the request's raw DOID bytes rather than re-encoding the string.
        res.doid = msg.doid;
        return res;
      case IrpMessageCode.OC_CREATE_DOID:
        // Create needs values to store; the requested DOID itself may be null or empty.
        if (msg.doidValues == null)
          return IrpResponse.newErrorResponse(op, IrpMessageCode.RC_ERROR, "no values to register");
        // the new DOID is <requested prefix>/<uuid>
        String newDoid = (doid == null || doid.isEmpty() ? "" : doid + "/") + UUID.randomUUID();
        records.put(newDoid, msg.doidValues);
        // The generated DOID goes back as UTF-8 bytes, since the reply is the only way the caller
        // learns the new key.
        res.doid = EncoderUtils.encodeString(newDoid);
        return res;
      case IrpMessageCode.OC_DELETE_DOID:
        // The null check must come first because ConcurrentHashMap.remove throws on a null key; a
        // DOID with no record is also not-found.
        if (doid == null || records.remove(doid) == null) return notFound(op, doid);
        res.doid = msg.doid;
        return res;
      default:
        // Reached by every op code other than the four handled above.
        return IrpResponse.newErrorResponse(op, IrpMessageCode.RC_ERROR, "unsupported opCode " + op);
    }
  }

  private static IrpMessage notFound(int op, String doid) {
    return IrpResponse.newErrorResponse(op, IrpMessageCode.RC_DOID_NOT_FOUND, "doid not found: " + doid);
  }
}
