package org.syrorio.dogp.codec;

import java.net.InetSocketAddress;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

/**
 * One DOGP datagram. Wire form: [opcode:1][src:6][dst:6][DOIP message in the binary form of
 * NaiveEnvelopeToDoMessage]. src and dst are addresses in the form of InetAddressUtil (IPv4 octets,
 * big-endian port); six zero bytes mean "not set". src is the client a gateway forwarded for, so
 * replies go there; dst is the service the message is routed to. Opcode 0 is a plain message, 1 asks
 * an address server for the destination, 2 says dst is filled. The UDP peer (sender) is not on the
 * wire: it is the datagram's source on receipt and its recipient when sent.
 */
public class DOGPMessage {
  public byte opcode;
  private byte[] src;
  private byte[] dst;
  private DoipMessage doipMessage;
  /**
   * Filled from the datagram source on decode. On encode it is the recipient, so it must be set
   * before writing.
   */
  private InetSocketAddress sender;

  public DOGPMessage(byte opcode, DoipMessage doipMessage) {
    this.opcode = opcode;
    this.doipMessage = doipMessage;
  }

  public byte[] getSrc() {
    return src;
  }

  /**
   * Setters return this so decode can chain them.
   */
  public DOGPMessage setSrc(byte[] src) {
    this.src = src;
    return this;
  }

  public byte[] getDst() {
    return dst;
  }

  public DOGPMessage setDst(byte[] dst) {
    this.dst = dst;
    return this;
  }

  public DoipMessage getDoipMessage() {
    return doipMessage;
  }

  public InetSocketAddress getSender() {
    return sender;
  }

  public void setSender(InetSocketAddress sender) {
    this.sender = sender;
  }

  @Override
  public String toString() {
    return "opcode:" + opcode + " src:" + address(src) + " dst:" + address(dst) + " requestID:"
        + (doipMessage == null ? "-" : doipMessage.requestID);
  }

  private static String address(byte[] a) {
    // A null address is what the codec makes of six zero bytes, so unset addresses print as "-".
    if (a == null) return "-";
    InetSocketAddress s = InetAddressUtil.convertBytesToInetSocketAddress(a);
    return s.getAddress().getHostAddress() + ":" + s.getPort();
  }
}
