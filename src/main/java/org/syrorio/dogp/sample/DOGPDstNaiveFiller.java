/*
 * Stamps a fixed destination address on every DOGP request it handles. The constructor packs an
 * IPv4 address and port into six bytes once. onRequest then writes those bytes into each message,
 * turns opcode 1 into 2 and counts the request on a counter started at construction.
 */
package org.syrorio.dogp.sample;

import io.netty.channel.ChannelHandlerContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.dogp.DOGPRequestHandler;
import org.syrorio.dogp.codec.DOGPMessage;

public class DOGPDstNaiveFiller implements DOGPRequestHandler {
  byte[] ipAndPort = new byte[6];
  RecvCounter counter;
  static Logger LOGGER = LogManager.getLogger(DOGPDstNaiveFiller.class);

  public DOGPDstNaiveFiller(String ip, int port) {
    String[] splited = ip.split("\\.");
    assert splited.length == 4;
    for (int i = 0; i < splited.length; i++) {
      int val = Integer.valueOf(splited[i]);
      ipAndPort[i] = (byte) (val & 0xff);
    }
    // The port goes big-endian into bytes 4 and 5, e.g. 8888 = 0x22B8 gives 0x22 then 0xB8.
    ipAndPort[4] = (byte) ((port & 0xff00) >> 8);
    ipAndPort[5] = (byte) (port & 0xff);
    counter = new RecvCounter("DOGPDstNaiveFiller.class");
    counter.start();
  }

  @Override
  public DOGPMessage onRequest(ChannelHandlerContext ctx, DOGPMessage msg) {
    // Only opcode 1 is rewritten; any other opcode passes through unchanged.
    if (msg.opcode == 1) {
      msg.opcode = 2;
    }
    counter.inc();
    return msg.setDst(ipAndPort);
  }

}
