/*
 * Encodes each DOGPMessage as one datagram addressed to its sender field, with a 13-byte header
 * ahead of the DOIP bytes. Decoding reverses this and copies the packet's source into the
 * message's sender.
 */
package org.syrorio.dogp.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

import org.syrorio.doip.codec.NaiveEnvelopeToDoMessage;

/** Turns datagrams into DOGPMessages and back, in the wire form written down in DOGPMessage. */
@ChannelHandler.Sharable
public class DOGPMessageCodec extends MessageToMessageCodec<DatagramPacket, DOGPMessage> {
  private static final byte[] UNSET = new byte[6];
  private final NaiveEnvelopeToDoMessage doipCodec = new NaiveEnvelopeToDoMessage();

  @Override
  protected void encode(ChannelHandlerContext ctx, DOGPMessage msg, List<Object> out) throws Exception {
    ByteBuf buf = ctx.alloc().buffer();
    try {
      buf.writeByte(msg.opcode);
      // Exactly six bytes are copied, so a shorter array throws and the catch below frees the
      // buffer.
      buf.writeBytes(msg.getSrc() == null ? UNSET : msg.getSrc(), 0, 6);
      buf.writeBytes(msg.getDst() == null ? UNSET : msg.getDst(), 0, 6);
      doipCodec.messageToByteBuf(msg.getDoipMessage(), buf);
    } catch (Exception e) {
      // The buffer was never handed on, so it is released here rather than leaked.
      buf.release();
      throw e;
    }
    out.add(new DatagramPacket(buf, msg.getSender()));
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, DatagramPacket packet, List<Object> out) throws Exception {
    ByteBuf in = packet.content();
    // Reads in wire order: opcode, src, dst, then the rest as the DOIP message. A packet shorter
    // than 13 bytes throws here.
    byte opcode = in.readByte();
    byte[] src = readAddress(in);
    byte[] dst = readAddress(in);
    DOGPMessage msg = new DOGPMessage(opcode, doipCodec.byteBufToMessage(in)).setSrc(src).setDst(dst);
    msg.setSender(packet.sender());
    out.add(msg);
  }

  private static byte[] readAddress(ByteBuf in) {
    byte[] address = new byte[6];
    in.readBytes(address);
    for (byte b : address) {
      if (b != 0) return address;
    }
    // Returning null lets decode and encode round-trip an unset field.
    return null;
  }
}
