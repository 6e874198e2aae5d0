/*
 * Readdresses each DOGP request to one fixed endpoint while recording where it came from. The
 * constructor converts the configured ip and port once, both to six bytes and to a socket address.
 * onRequest reuses both for every message, turns opcode 1 into 2 and counts each request.
 */
package org.syrorio.dogp.sample;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.dogp.DOGPRequestHandler;
import org.syrorio.dogp.codec.DOGPMessage;
import org.syrorio.dogp.codec.InetAddressUtil;

public class DOGPGatewayNaiveFiller implements DOGPRequestHandler {
  private final InetSocketAddress dstAddress;
  byte[] dstIPAndPort;
  RecvCounter counter;
  AtomicInteger i;

  public DOGPGatewayNaiveFiller(String ip, int port) {
    dstIPAndPort = InetAddressUtil.convertIpPortToBytes(ip, port);
    dstAddress = InetAddressUtil.convertBytesToInetSocketAddress(dstIPAndPort);
    counter = new RecvCounter("DOGPGatewayNaiveFiller.class");
    counter.start();
  }

  static Logger LOGGER = LogManager.getLogger(DOGPGatewayNaiveFiller.class);

  @Override
  public DOGPMessage onRequest(ChannelHandlerContext ctx, DOGPMessage msg) {
    if (msg.opcode == 1) {
      msg.opcode = 2;
    }
    InetSocketAddress sender = msg.getSender();
    // The source must be read from the sender before the sender is overwritten below; otherwise
    // the request's origin would be lost.
    msg.setSrc(InetAddressUtil.convertInetSocketAddressToBytes(sender));
    msg.setDst(dstIPAndPort);
    // The same address object, built once in the constructor, is set on every message.
    msg.setSender(dstAddress);
    counter.inc();
    return msg;
  }

}
