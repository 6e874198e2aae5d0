/*
 * Implements a DOIP client channel over one unconnected IPv4 UDP socket bound to an ephemeral
 * port. sendMessage takes an in-flight permit, records the callback under the message's requestID
 * with a deadline, then writes a DOGP datagram. Replies decoded by DOGPMessageCodec reach
 * received, which removes the matching entry; a once-a-second task expires stale entries with
 * timeout responses. Whichever path removes an entry calls done, which releases the permit.
 */
package org.syrorio.dogp.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFactory;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.InternetProtocolFamily;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.dogp.codec.DOGPMessage;
import org.syrorio.dogp.codec.DOGPMessageCodec;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.endpoint.client.DoipClientChannel;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

/**
 * Client channel for udpdogp://host:port: sends each DOIP message as a DOGP datagram to host:port
 * and hands each reply, from whichever peer it comes (a gateway's service answers directly), to
 * the callback of the request with the same requestID. Unanswered requests time out. At most
 * MAX_IN_FLIGHT requests await a reply; a sender waits for a free slot (up to the timeout), so a
 * fast caller cannot pile datagrams beyond what the peers' socket buffers hold.
 */
public class NettyDOGPUDPClientChannel implements DoipClientChannel {
  static Logger LOGGER = LogManager.getLogger(NettyDOGPUDPClientChannel.class);
  /**
   * Caps only the callbacks awaiting a reply; a send without a callback takes no permit.
   */
  private static final int MAX_IN_FLIGHT = 256;
  protected byte opcode = 0;
  private final Semaphore inFlight = new Semaphore(MAX_IN_FLIGHT);
  /**
   * Keyed by requestID, which is the only thing a reply is matched on.
   */
  private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
  /**
   * The field is volatile because setTimeoutSecond may write it from any thread while senders read
   * it.
   */
  private volatile int timeoutSecond = 5;
  private EventLoopGroup group;
  private Channel channel;

  private static class Pending {
    final DoipMessageCallback cb;
    final long deadline;

    Pending(DoipMessageCallback cb, long deadline) {
      this.cb = cb;
      this.deadline = deadline;
    }
  }

  @Override
  public void connect(String url) throws Exception {
    URI uri = new URI(url);
    // daemon: an open client channel does not keep the program alive once its main returns
    group = new NioEventLoopGroup(1, new DefaultThreadFactory("dogp-client", true));
    Bootstrap bootstrap = new Bootstrap().group(group)
        .channelFactory((ChannelFactory<DatagramChannel>) () -> new NioDatagramChannel(InternetProtocolFamily.IPv4))
        .handler(new ChannelInitializer<DatagramChannel>() {
          @Override
          protected void initChannel(DatagramChannel ch) {
            // The last handler sees decoded DOGPMessages, while channel writes pass
            // DOGPSenderInjector and then the codec on their way out.
            ch.pipeline().addLast(new DOGPMessageCodec(), new DOGPSenderInjector(uri.getHost(), uri.getPort()),
                new SimpleChannelInboundHandler<DOGPMessage>() {
                  @Override
                  protected void channelRead0(ChannelHandlerContext ctx, DOGPMessage msg) {
                    received(msg);
                  }
                });
          }
        });
    try {
      // Port 0 lets the OS pick a free local port, and because the socket is never connected,
      // datagrams from any peer arrive on it.
      channel = bootstrap.bind(0).sync().channel();
    } catch (Exception e) {
      group.shutdownGracefully();
      throw e;
    }
    // Runs once a second, so a timeout fires up to about a second late: with timeoutSecond 5, a
    // request sent at t is expired between t+5 s and t+6 s.
    group.scheduleAtFixedRate(this::expire, 1, 1, TimeUnit.SECONDS);
  }

  protected void received(DOGPMessage msg) {
    DoipMessage reply = msg.getDoipMessage();
    // Replies whose requestID has no pending entry are dropped here; that covers late replies,
    // unsolicited ones and replies to sends made without a callback.
    Pending p = pending.remove(reply.requestID);
    if (p != null) done(p, reply);
  }

  private void expire() {
    long now = System.currentTimeMillis();
    pending.forEach((id, p) -> {
      // The two-argument remove succeeds only if the entry is still this one, so a reply already
      // handled by received is not answered twice.
      if (p.deadline < now && pending.remove(id, p)) done(p, DoipMessageFactory.createTimeoutResponse(id));
    });
  }

  private void done(Pending p, DoipMessage reply) {
    // The permit is released before the callback, so a callback that sends again can find a free
    // slot.
    inFlight.release();
    p.cb.onResult(reply);
  }

  @Override
  public void sendMessage(DoipMessage message, DoipMessageCallback cb) {
    if (!isConnected()) {
      // Callers learn of a closed channel only through the callback, and nothing is written.
      if (cb != null) cb.onResult(DoipMessageFactory.createConnectFailedResponse(message.requestID));
      return;
    }
    if (cb != null) {
      try {
        // Waits up to timeoutSecond for a permit. If all 256 stay taken that long, the request is
        // answered with a timeout and never sent.
        if (!inFlight.tryAcquire(timeoutSecond, TimeUnit.SECONDS)) {
          cb.onResult(DoipMessageFactory.createTimeoutResponse(message.requestID));
          return;
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // Restores the interrupt flag; the message is neither registered nor sent.
        return;
      }
      // The entry is registered before the write so a fast reply finds it. timeoutSecond * 1000L
      // widens to long, so 5 gives 5000 ms.
      pending.put(message.requestID, new Pending(cb, System.currentTimeMillis() + timeoutSecond * 1000L));
    }
    channel.writeAndFlush(new DOGPMessage(opcode, message));
  }

  @Override
  public boolean isConnected() {
    return channel != null && channel.isActive();
  }

  @Override
  public void close() {
    // Unlike the server's stop, close does not wait for the channel or the event loop to finish.
    if (channel != null) channel.close();
    if (group != null) group.shutdownGracefully(0, 2, TimeUnit.SECONDS);
  }

  @Override
  public void setTimeoutSecond(int timeoutSecond) {
    this.timeoutSecond = timeoutSecond;
  }
}
