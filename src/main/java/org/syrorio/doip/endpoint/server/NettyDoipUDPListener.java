/*
 * Runs a single-threaded Netty datagram channel. Each received packet is decoded as one DOIP
 * message and handed to the listener's request handler, and any reply is encoded and sent back to
 * the packet's sender address.
 */
package org.syrorio.doip.endpoint.server;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.NettyDoipMessageCodec;

/** Listens on udp://host:port; each datagram holds one message, and the reply goes back to its sender. */
public class NettyDoipUDPListener extends NettyDoipListener {
    public NettyDoipUDPListener(DoipListenerConfig config) {
        super(config);
    }

    @Override
    public void start() throws InterruptedException {
        group = new NioEventLoopGroup(1);
        bind(new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(65536))
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {
                        DoipMessage reply = requestHandler.onRequest(ctx, NettyDoipMessageCodec.decode(packet.content()));
                        // A null reply sends nothing, so the sender gets no answer.
                        if (reply != null) ctx.writeAndFlush(new DatagramPacket(NettyDoipMessageCodec.encode(ctx.alloc(), reply), packet.sender()));
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                        // Only logged: the one datagram channel serves every sender, so it stays
                        // open for the next packet.
                        LOGGER.warn("dropped a datagram: " + cause);
                    }
                }));
    }
}
