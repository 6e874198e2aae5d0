/*
 * Runs a single-threaded Netty UDP socket on an IPv4 address. Each datagram passes through
 * DOGPMessageCodec into a NettyDOGPAddressHandler that wraps the given DOGPRequestHandler. start
 * binds the socket and must come before any traffic. stop closes the channel and then the event
 * loop; because both fields are null-checked, stop does nothing before start.
 */
package org.syrorio.dogp;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFactory;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.InternetProtocolFamily;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.dogp.codec.DOGPMessageCodec;

/** A UDP port whose DOGP messages go to one DOGPRequestHandler; its replies go to each message's sender. */
public class NettyUDPDOGPAddressServer {
  static Logger LOGGER = LogManager.getLogger(NettyUDPDOGPAddressServer.class);
  private final InetSocketAddress bindAddress;
  private final DOGPRequestHandler handler;
  private EventLoopGroup group;
  private Channel channel;

  public NettyUDPDOGPAddressServer(int listenPort, DOGPRequestHandler handler) {
    // InetSocketAddress(port) is the wildcard address, so this form listens on every local
    // interface.
    this(new InetSocketAddress(listenPort), handler);
  }

  NettyUDPDOGPAddressServer(InetSocketAddress bindAddress, DOGPRequestHandler handler) {
    this.bindAddress = bindAddress;
    this.handler = handler;
  }

  public void start() throws InterruptedException {
    // One thread is enough because a datagram channel is a single socket with no accepted child
    // channels to spread over more threads.
    group = new NioEventLoopGroup(1);
    NettyDOGPAddressHandler addressHandler = new NettyDOGPAddressHandler(handler);
    Bootstrap bootstrap = new Bootstrap().group(group)
        .channelFactory((ChannelFactory<DatagramChannel>) () -> new NioDatagramChannel(InternetProtocolFamily.IPv4))
        .handler(new ChannelInitializer<DatagramChannel>() {
          @Override
          protected void initChannel(DatagramChannel ch) {
            ch.pipeline().addLast(new DOGPMessageCodec(), addressHandler);
          }
        });
    try {
      channel = bootstrap.bind(bindAddress).sync().channel();
    } catch (RuntimeException | InterruptedException e) {
      // Without this, the event loop thread created above would outlive a failed bind.
      group.shutdownGracefully();
      throw e;
    }
    LOGGER.info("DOGP listening on udp " + channel.localAddress());
  }

  public void stop() {
    if (channel != null) channel.close().syncUninterruptibly();
    // A zero quiet period and a two-second cap make stop return promptly, and syncUninterruptibly
    // blocks until the loop has terminated.
    if (group != null) group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
  }
}
