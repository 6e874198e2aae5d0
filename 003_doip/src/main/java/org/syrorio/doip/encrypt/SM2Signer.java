package org.syrorio.doip.encrypt;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageSigner;
import org.syrorio.irp.irplib.crypto.IrpMessagePacket;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

/**
 * Signs messages with its SM2 key pair: the credential names the signer by its public key (hex)
 * and carries the signature of the message's bytes taken without the signature. Verifying checks
 * a message against the public key its credential names.
 */
public class SM2Signer implements IrpMessageSigner {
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
      message.credential = new IrpMessage.Credential(keyPair.getPublicKeyStr().getBytes(StandardCharsets.UTF_8), null);
      message.credential.signature = SM2Util.sign(keyPair.getPrivateKeyStr(), unsignedBytes(message));
    } catch (Exception e) {
      LOGGER.warn("sign failed: " + e);
    }
  }

  @Override
  public boolean verifyMessage(IrpMessage message) {
    if (message.credential == null || message.credential.signerDoid == null || message.credential.signature == null)
      return false;
    byte[] signature = message.credential.signature;
    try {
      return SM2Util.verify(new String(message.credential.signerDoid, StandardCharsets.UTF_8), unsignedBytes(message), signature);
    } catch (Exception e) {
      return false;
    } finally {
      message.credential.signature = signature;
    }
  }

  private static byte[] unsignedBytes(IrpMessage message) throws Exception {
    message.credential.signature = null;
    return IrpMessagePacket.toBytes(IrpMessagePacket.irpMessageToTCPPackets(message));
  }
}
