/*
 * Sends IRP requests as framed bytes and matches replies to callbacks by order alone. sendMessage
 * queues the callback and writes the frame, and channelRead0 decodes each incoming frame and hands
 * it to the oldest queued callback. A closed connection fails every callback still waiting.
 */
package org.syrorio.irp.irpclient;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.crypto.IrpMessagePacket;

/**
 * Client end of one IRP connection (after a length-field frame decoder). The server answers the
 * requests of a connection in order, so each reply goes to the oldest waiting callback.
 */
@ChannelHandler.Sharable
public class NettyIrpClientHandler extends SimpleChannelInboundHandler<ByteBuf> {
  static Logger LOGGER = LogManager.getLogger(NettyIrpClientHandler.class);
  protected Channel channel;
  private final Queue<IrpMessageCallback> pending = new ConcurrentLinkedQueue<>();

  @Override
  public void handlerAdded(ChannelHandlerContext ctx) {
    // Must run before sendMessage; until then every send fails as not connected.
    channel = ctx.channel();
  }

  public void sendMessage(IrpMessage request, IrpMessageCallback callback) {
    try {
      byte[] bytes = IrpMessagePacket.toBytes(IrpMessagePacket.irpMessageToTCPPackets(request));
      // Queueing and writing under one lock keeps the queue in write order when several threads
      // send, which the order-based matching relies on.
      synchronized (this) {
        if (channel == null || !channel.isActive()) throw new IllegalStateException("not connected");
        pending.add(callback);
        channel.writeAndFlush(Unpooled.wrappedBuffer(bytes));
      }
    } catch (Exception e) {
      // Failures, whether in encoding or from a missing active channel, reach the callback as an
      // RC_ERROR reply instead of being thrown.
      callback.onResult(IrpResponse.newErrorResponse(request.header.opCode, IrpMessageCode.RC_ERROR, e.getMessage()));
    }
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) {
    IrpMessage msg = IrpMessagePacket.fromBytes(ByteBufUtil.getBytes(frame));
    IrpMessageCallback callback = pending.poll();
    // A reply with no waiting callback is dropped.
    if (callback != null) callback.onResult(msg);
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) {
    IrpMessageCallback callback;
    while ((callback = pending.poll()) != null)
      callback.onResult(IrpResponse.newErrorResponse(0, IrpMessageCode.RC_ERROR, "connection closed"));
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    LOGGER.warn("irp connection failed: " + cause);
    // Closing leads to channelInactive, which fails the waiting callbacks.
    ctx.close();
  }
}
