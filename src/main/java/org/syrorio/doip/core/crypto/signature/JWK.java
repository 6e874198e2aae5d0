/*
 * Converts public keys to and from JSON Web Key form. toJson reads an RSA key's modulus and
 * exponent, or an EC key's affine point and field size, into the base64url string fields and emits
 * them as JSON. load parses such JSON back into the fields, and getPublicKey rebuilds a key
 * through KeyFactory, deriving the named EC curve from crv. b64 and num are the inverse byte
 * encodings that both directions rely on.
 */
package org.syrorio.doip.core.crypto.signature;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

/** A public key as a JSON Web Key (RFC 7517/7518): EC on P-256/384/521 or RSA. */
public class JWK {
  public String kty;
  public String crv;
  public String x;
  public String y;
  public String n;
  public String e;

  public static JWK load(String json) {
    return new Gson().fromJson(json, JWK.class);
  }

  /** The JWK JSON string of a public key. */
  public static String toJson(PublicKey key) {
    JWK jwk = new JWK();
    if (key instanceof RSAPublicKey) {
      RSAPublicKey rsa = (RSAPublicKey) key;
      jwk.kty = "RSA";
      // RSA values use len 0, the shortest unsigned form.
      jwk.n = b64(rsa.getModulus(), 0);
      jwk.e = b64(rsa.getPublicExponent(), 0);
    } else if (key instanceof ECPublicKey) {
      ECPublicKey ec = (ECPublicKey) key;
      // The field size in bits sets both the curve name and the coordinate width: 256 bits gives
      // "P-256" and len 32, and 521 bits gives "P-521" and len (521+7)/8 = 66.
      int bits = ec.getParams().getCurve().getField().getFieldSize();
      int len = (bits + 7) / 8;
      jwk.kty = "EC";
      jwk.crv = "P-" + bits;
      // Coordinates are padded to the full width, so a small x or y still encodes to len bytes.
      jwk.x = b64(ec.getW().getAffineX(), len);
      jwk.y = b64(ec.getW().getAffineY(), len);
    } else {
      throw new IllegalArgumentException("unsupported key type: " + key.getAlgorithm());
    }
    return new Gson().toJson(jwk);
  }

  public PublicKey getPublicKey() throws Exception {
    if ("RSA".equals(kty)) {
      return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(num(n), num(e)));
    }
    if ("EC".equals(kty)) {
      AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
      // crv "P-384" becomes "secp384r1" because the substring drops the leading "P-"; a null crv
      // throws NullPointerException here.
      params.init(new ECGenParameterSpec("secp" + crv.substring(2) + "r1"));
      ECPublicKeySpec spec = new ECPublicKeySpec(new ECPoint(num(x), num(y)),
          params.getParameterSpec(ECParameterSpec.class));
      return KeyFactory.getInstance("EC").generatePublic(spec);
    }
    throw new IllegalArgumentException("unsupported kty: " + kty);
  }

  /** Unsigned big-endian bytes, base64url; len 0 = shortest, else left-padded to len bytes. */
  static String b64(BigInteger v, int len) {
    byte[] b = v.toByteArray();
    // toByteArray is two's complement, so a positive value with its top bit set gets a leading
    // 0x00 sign byte; for example 128 gives {0x00, 0x80} and is encoded from {0x80}. Zero stays a
    // single {0x00}.
    if (b.length > 1 && b[0] == 0) {
      b = Arrays.copyOfRange(b, 1, b.length);
    }
    // Left-pads with zeros: a 31-byte coordinate with len 32 is copied to offset 1.
    if (b.length < len) {
      byte[] p = new byte[len];
      System.arraycopy(b, 0, p, len - b.length, b.length);
      b = p;
    }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  static BigInteger num(String s) {
    // Signum 1 reads the decoded bytes as unsigned, so a high top bit never yields a negative
    // number.
    return new BigInteger(1, Base64.getUrlDecoder().decode(s));
  }
}
