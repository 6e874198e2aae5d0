/*
 * Keeps the TCP client channel's fields but replaces connect. Instead of opening a stream
 * connection, it binds an unconnected datagram channel on a local port. A codec in the pipeline
 * turns each outgoing DoipMessage into one datagram addressed to the URL's host and port. It also
 * turns each incoming datagram into one DoipMessage before the inherited handler sees it.
 */
package org.syrorio.doip.endpoint.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.MessageToMessageCodec;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.NettyDoipMessageCodec;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

/** A DOIP client over UDP (udp://host:port): one message per datagram, sent from a local port of its own. */
public class NettyDoipUDPClientChannel extends NettyDoipTCPClientChannel {
    @Override
    public void connect(String url) throws Exception {
        // close runs first, so connect can be called again on the same object; the new uri, group
        // and channel replace the old ones.
        close();
        uri = URI.create(url);
        InetSocketAddress server = new InetSocketAddress(uri.getHost(), uri.getPort());
        // One event-loop thread serves the single datagram channel.
        group = new NioEventLoopGroup(1);
        Bootstrap b = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(65536))
                .handler(new ChannelInitializer<DatagramChannel>() {
                    @Override
                    protected void initChannel(DatagramChannel ch) {
                        ch.pipeline().addLast(new MessageToMessageCodec<DatagramPacket, DoipMessage>() {
                            @Override
                            protected void encode(ChannelHandlerContext ctx, DoipMessage msg, List<Object> out) throws Exception {
                                // Every message goes to server, the address resolved when connect
                                // ran.
                                out.add(new DatagramPacket(NettyDoipMessageCodec.encode(ctx.alloc(), msg), server));
                            }

                            @Override
                            protected void decode(ChannelHandlerContext ctx, DatagramPacket packet, List<Object> out) throws Exception {
                                // The sender address of an incoming packet is not looked at; only
                                // its content is decoded.
                                out.add(NettyDoipMessageCodec.decode(packet.content()));
                            }
                        }, handler);
                    }
                });
        try {
            // bind(0) lets the operating system pick a free local port. No remote is connected, so
            // each packet carries its own destination.
            channel = b.bind(0).sync().channel();
        } catch (Exception e) {
            // If the bind fails, the group created above is handed back to close before the
            // failure propagates.
            close();
            throw e;
        }
    }
}
