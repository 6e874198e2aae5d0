// Replacement for the outside gmhelper library (org.zz.gmhelper), which no registry serves:
// SM2 key generation, signing and verifying on BouncyCastle, keys as hex strings.
package org.zz.gmhelper;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;

public class SM2Util {
  private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
  private static final ECDomainParameters DOMAIN =
      new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
  private static final SecureRandom RANDOM = new SecureRandom();

  public static SM2KeyPair generateSM2KeyPair() {
    ECKeyPairGenerator gen = new ECKeyPairGenerator();
    gen.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
    AsymmetricCipherKeyPair pair = gen.generateKeyPair();
    String pub = Hex.toHexString(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false));
    String priv = ((ECPrivateKeyParameters) pair.getPrivate()).getD().toString(16);
    return new SM2KeyPair(pub, priv);
  }

  /** SM2 signature (DER) of data with the hex private key. */
  public static byte[] sign(String privateKeyHex, byte[] data) throws Exception {
    SM2Signer signer = new SM2Signer();
    ECPrivateKeyParameters key = new ECPrivateKeyParameters(new BigInteger(privateKeyHex, 16), DOMAIN);
    signer.init(true, new ParametersWithRandom(key, RANDOM));
    signer.update(data, 0, data.length);
    return signer.generateSignature();
  }

  /** Checks an SM2 signature of data against the hex public key; a malformed key gives false. */
  public static boolean verify(String publicKeyHex, byte[] data, byte[] signature) {
    try {
      SM2Signer signer = new SM2Signer();
      signer.init(false, new ECPublicKeyParameters(CURVE.getCurve().decodePoint(Hex.decode(publicKeyHex)), DOMAIN));
      signer.update(data, 0, data.length);
      return signer.verifySignature(signature);
    } catch (Exception e) {
      return false;
    }
  }
}
