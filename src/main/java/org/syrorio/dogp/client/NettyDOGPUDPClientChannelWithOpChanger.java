package org.syrorio.dogp.client;

import org.syrorio.dogp.codec.DOGPMessage;

/** A udpdogp client channel that sends with the given opcode and logs the DOGP header of each reply. */
public class NettyDOGPUDPClientChannelWithOpChanger extends NettyDOGPUDPClientChannel {

  /**
   * Applied to every request sent through this channel, e.g. 1 asks an address server for the
   * destination.
   */
  public NettyDOGPUDPClientChannelWithOpChanger(byte opcode) {
    this.opcode = opcode;
  }

  @Override
  protected void received(DOGPMessage msg) {
    LOGGER.info("reply " + msg);
    super.received(msg);
  }
}
