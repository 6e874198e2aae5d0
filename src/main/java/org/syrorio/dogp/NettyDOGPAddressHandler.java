/*
 * Netty inbound handler that passes each decoded DOGPMessage to a DOGPRequestHandler and writes
 * back whatever response it returns. When the request names a sender, the response is addressed to
 * that sender. It is marked sharable and keeps only the handler reference, so one instance can sit
 * in many channel pipelines.
 */
package org.syrorio.dogp;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.dogp.codec.DOGPMessage;

@ChannelHandler.Sharable
public class NettyDOGPAddressHandler extends SimpleChannelInboundHandler<DOGPMessage> {
  static Logger logger = LogManager.getLogger(NettyDOGPAddressHandler.class);
  protected DOGPRequestHandler requestHandler;

  public NettyDOGPAddressHandler(DOGPRequestHandler handler) {
    requestHandler = handler;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, DOGPMessage msg) {
    try {
      // Exceptions thrown here are printed and swallowed, so that message gets no reply and the
      // channel stays open.
      DOGPMessage response = requestHandler.onRequest(ctx, msg);
      sendResponse(ctx, msg, response);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void channelActive(ChannelHandlerContext ctx) {
  }

  private void sendResponse(ChannelHandlerContext ctx, DOGPMessage request, DOGPMessage response) {
    // A null response means the request is answered with nothing.
    if (response == null) return;
    // reply to the sender of the request
    if (request != null && request.getSender() != null) response.setSender(request.getSender());
    ctx.writeAndFlush(response);
  }
}
