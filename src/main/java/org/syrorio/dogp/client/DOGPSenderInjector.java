/*
 * Netty codec that stamps a fixed host and port as the sender of every DOGPMessage passing through
 * in either direction. It forwards the same message object on without any other change.
 */
package org.syrorio.dogp.client;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.dogp.codec.DOGPMessage;

public class DOGPSenderInjector extends MessageToMessageCodec<DOGPMessage, DOGPMessage> {
  static Logger LOGGER = LogManager.getLogger(DOGPSenderInjector.class);
  private final InetSocketAddress address;

  public DOGPSenderInjector(String host, int port) {
    // InetSocketAddress resolves the host name here, once, when the codec is built.
    address = new InetSocketAddress(host, port);
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, DOGPMessage msg,
      List<Object> out) throws Exception {
    // Replaces any sender already set on the outgoing message.
    msg.setSender(address);
    out.add(msg);
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, DOGPMessage msg,
      List<Object> out) throws Exception {
    msg.setSender(address);
    out.add(msg);
  }

}
