/*
 * Converts between IPv4 socket addresses and the six-byte DOGP address form, and rejects anything
 * that is not IPv4.
 */
package org.syrorio.dogp.codec;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/** DOGP addresses: 6 bytes, the 4 IPv4 octets then the port high byte first (8888 gives 0x22, 0xB8). */
public class InetAddressUtil {

  public static byte[] convertIpPortToBytes(String ip, int port) {
    try {
      // getByName also accepts host names and resolves them; an IPv6 result has 16 bytes and is
      // refused by toBytes.
      return toBytes(InetAddress.getByName(ip).getAddress(), port);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException("not an IPv4 address: " + ip);
    }
  }

  public static InetSocketAddress convertBytesToInetSocketAddress(byte[] ipAndPort) {
    try {
      byte[] ip = {ipAndPort[0], ipAndPort[1], ipAndPort[2], ipAndPort[3]};
      // Masking with 0xff undoes Java's signed bytes. For 0x1F, 0x90 it gives 31 << 8 | 144 =
      // 8080, whereas unmasked 0x90 would sign-extend to -112 and wipe out the high byte.
      int port = ((ipAndPort[4] & 0xff) << 8) | (ipAndPort[5] & 0xff);
      return new InetSocketAddress(InetAddress.getByAddress(ip), port);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public static byte[] convertInetSocketAddressToBytes(InetSocketAddress address) {
    return toBytes(address.getAddress().getAddress(), address.getPort());
  }

  private static byte[] toBytes(byte[] ip, int port) {
    if (ip.length != 4) throw new IllegalArgumentException("DOGP addresses are IPv4 only");
    // Only the low 16 bits of port are kept; 8080, for example, gives 0x1F, 0x90.
    return new byte[] {ip[0], ip[1], ip[2], ip[3], (byte) (port >> 8), (byte) port};
  }
}
