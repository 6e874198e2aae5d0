/*
 * Runs a Netty TCP server that answers IRP requests through an IrpRequestHandlerImpl. start binds
 * with one boss thread and a default worker group, and gives each connection a length-field frame
 * decoder followed by one shared RequestHandler. After binding, port is replaced by the bound
 * port, so port 0 yields the port the OS chose. Each frame is parsed into an IrpMessage and handed
 * to the handler, and the reply is encoded and written back. stop closes the channel and shuts
 * both groups down; start also calls it when binding fails.
 */
package org.syrorio.irp.irpserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.crypto.IrpMessagePacket;

/** TCP listener: decodes each frame, answers it with the request handler, in order per connection. */
public class NettyIrpListener {
  static Logger LOGGER = LogManager.getLogger(NettyIrpListener.class);
  final String host;
  int port;
  final IrpRequestHandlerImpl handler;
  EventLoopGroup boss;
  EventLoopGroup workers;
  Channel serverChannel;

  public NettyIrpListener(String host, int port, IrpRequestHandlerImpl handler) {
    this.host = host;
    this.port = port;
    this.handler = handler;
  }

  public void start() throws InterruptedException {
    boss = new NioEventLoopGroup(1);
    workers = new NioEventLoopGroup();
    // One instance serves all child channels, which Netty allows only because RequestHandler is
    // marked Sharable; it keeps no per-connection state.
    RequestHandler requestHandler = new RequestHandler();
    try {
      serverChannel = new ServerBootstrap().group(boss, workers)
          .channel(NioServerSocketChannel.class)
          .childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
              // Frames are a 4-byte big-endian length followed by the body, and frames over 1 <<
              // 24 bytes fail decoding. The length field is stripped (4 initial bytes skipped), so
              // channelRead0 sees only the body.
              ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1 << 24, 0, 4, 0, 4), requestHandler);
            }
          }).bind(host, port).sync().channel();
    } catch (Exception e) {
      // Releases any event loop threads already started before the bind failure is rethrown.
      stop();
      throw e;
    }
    // Read back from the bound socket, so a requested port 0 becomes the real port that getPort
    // reports.
    port = ((InetSocketAddress) serverChannel.localAddress()).getPort();
    LOGGER.info("irp listener on " + host + ":" + port);
  }

  public void stop() {
    if (serverChannel != null) serverChannel.close().syncUninterruptibly();
    if (boss != null) boss.shutdownGracefully();
    if (workers != null) workers.shutdownGracefully();
  }

  @ChannelHandler.Sharable
  class RequestHandler extends SimpleChannelInboundHandler<ByteBuf> {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) throws Exception {
      // getBytes copies the readable bytes, which matters because SimpleChannelInboundHandler
      // releases frame when this method returns. A frame that fails to parse throws here, outside
      // the try, so it goes to exceptionCaught rather than getting an error reply.
      IrpMessage request = IrpMessagePacket.fromBytes(ByteBufUtil.getBytes(frame));
      IrpMessage response;
      try {
        response = handler.onRequest(ctx, request);
      } catch (Exception e) {
        // The error reply keeps the request's op code and carries the exception's message as its
        // text.
        response = IrpResponse.newErrorResponse(request.header.opCode, IrpMessageCode.RC_ERROR, e.getMessage());
      }
      // wrappedBuffer wraps the encoded byte array without copying it.
      ctx.writeAndFlush(Unpooled.wrappedBuffer(IrpMessagePacket.toBytes(IrpMessagePacket.irpMessageToTCPPackets(response))));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      LOGGER.warn("irp request failed: " + cause);
      // A failure closes only this connection; the server channel keeps accepting others.
      ctx.close();
    }
  }
}
