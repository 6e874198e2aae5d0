/*
 * Implements both the IRP and the DOIP signer contracts with one SM2 key pair. Every sign and
 * verify path goes through an unsignedBytes overload that nulls the signature in place and
 * serializes the message, so signing and verifying hash the same bytes. Verifying saves the
 * signature first and puts it back in a finally block. Signing failures are logged, not thrown,
 * which can leave the message with a credential but no signature.
 */
package org.syrorio.doip.encrypt;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;
import org.syrorio.doip.codec.NaiveEnvelopeToDoMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageSigner;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageSigner;
import org.syrorio.irp.irplib.crypto.IrpMessagePacket;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

/**
 * Signs messages with its SM2 key pair: the credential names the signer by its public key (hex)
 * and carries the signature of the message's bytes taken without the signature. Verifying checks
 * a message against the public key its credential names. A DOIP message is signed without its
 * requestID, which a transport may renumber; the signature is hex in its credential.
 */
public class SM2Signer implements IrpMessageSigner, DoipMessageSigner {
  static Logger LOGGER = LogManager.getLogger(SM2Signer.class);
  private final SM2KeyPair keyPair;

  public SM2Signer(SM2KeyPair keyPair) {
    this.keyPair = keyPair;
  }

  public SM2KeyPair getKeyPair() {
    return keyPair;
  }

  @Override
  public void signMessage(IrpMessage message) {
    try {
      // The signer field holds the public key string as UTF-8 bytes, which verify decodes back
      // into a string for SM2Util.
      message.credential = new IrpMessage.Credential(keyPair.getPublicKeyStr().getBytes(StandardCharsets.UTF_8), null);
      // unsignedBytes nulls the signature before serializing, so the signed bytes include the
      // credential's signer but no signature.
      message.credential.signature = SM2Util.sign(keyPair.getPrivateKeyStr(), unsignedBytes(message));
    } catch (Exception e) {
      LOGGER.warn("sign failed: " + e);
    }
  }

  @Override
  public boolean verifyMessage(IrpMessage message) {
    // A message missing its credential, signer or signature fails verification outright instead of
    // throwing.
    if (message.credential == null || message.credential.signerDoid == null || message.credential.signature == null)
      return false;
    // Saved because unsignedBytes nulls it; the finally block restores it, so verifying leaves the
    // message as it was even when the check fails.
    byte[] signature = message.credential.signature;
    try {
      return SM2Util.verify(new String(message.credential.signerDoid, StandardCharsets.UTF_8), unsignedBytes(message), signature);
    } catch (Exception e) {
      // Any decoding or signature error counts as a failed check.
      return false;
    } finally {
      message.credential.signature = signature;
    }
  }

  @Override
  public void signMessage(DoipMessage message) {
    try {
      message.credential = new DoipMessage.Credential(keyPair.getPublicKeyStr());
      // LogWriter reads the signer only from a credential with attributes
      message.credential.attributes = new JsonObject();
      // The attributes object is set before unsignedBytes runs, so it is part of the signed bytes;
      // the signature is stored as hex text.
      message.credential.signature = Hex.toHexString(SM2Util.sign(keyPair.getPrivateKeyStr(), unsignedBytes(message)));
    } catch (Exception e) {
      LOGGER.warn("sign failed: " + e);
    }
  }

  @Override
  public boolean verifyMessage(DoipMessage message) {
    if (message.credential == null || message.credential.signer == null || message.credential.signature == null)
      return false;
    String signature = message.credential.signature;
    try {
      // Hex.decode undoes the hex form that signMessage wrote; bad hex throws and is reported as
      // false.
      return SM2Util.verify(message.credential.signer, unsignedBytes(message), Hex.decode(signature));
    } catch (Exception e) {
      return false;
    } finally {
      message.credential.signature = signature;
    }
  }

  private static byte[] unsignedBytes(DoipMessage message) throws Exception {
    // requestID is zeroed during serialization, so a message sent as request 7 and relayed as
    // request 42 hashes to the same bytes.
    int requestID = message.requestID;
    // Requires a non-null credential; the signature is cleared in place, so callers that need it
    // keep their own copy first.
    message.credential.signature = null;
    message.requestID = 0;
    ByteBuf buf = Unpooled.buffer();
    try {
      new NaiveEnvelopeToDoMessage().messageToByteBuf(message, buf);
      byte[] bytes = new byte[buf.readableBytes()];
      buf.readBytes(bytes);
      return bytes;
    } finally {
      // Restores the caller's requestID and releases the Netty buffer on success and on codec
      // failure alike.
      message.requestID = requestID;
      buf.release();
    }
  }

  private static byte[] unsignedBytes(IrpMessage message) throws Exception {
    // Nothing is restored here; the IRP verifyMessage puts the signature back itself.
    message.credential.signature = null;
    return IrpMessagePacket.toBytes(IrpMessagePacket.irpMessageToTCPPackets(message));
  }
}
