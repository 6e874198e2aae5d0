package org.syrorio.doip.endpoint;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageCodec;
import org.syrorio.doip.codec.NaiveEnvelopeToDoMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.exception.MessageCodecException;

import java.util.List;

/**
 * Netty stage between one frame of bytes and one DoipMessage, in the one binary form
 * (NaiveEnvelopeToDoMessage). TCP and TLS put it behind a 4-byte length framing; UDP uses
 * encode/decode on whole datagrams.
 */
public class NettyDoipMessageCodec extends MessageToMessageCodec<ByteBuf, DoipMessage> {
    /**
     * Largest accepted frame, 64 MiB = 67,108,864 bytes. A longer length field makes the frame
     * decoder fail instead of buffering it.
     */
    static final int MAX_FRAME = 64 * 1024 * 1024;
    static final NaiveEnvelopeToDoMessage CODEC = new NaiveEnvelopeToDoMessage();

    /** Adds the length framing and this codec to a stream (TCP/TLS) pipeline. */
    public static void addStreamStages(ChannelPipeline pipeline) {
        // The length field is the first 4 bytes, with no adjustment, and is stripped so the codec
        // sees only the message. The prepender writes the matching 4-byte length on output.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME, 0, 4, 0, 4), new LengthFieldPrepender(4),
                new NettyDoipMessageCodec());
    }

    public static ByteBuf encode(ByteBufAllocator alloc, DoipMessage message) throws MessageCodecException {
        // On failure the buffer is released before rethrowing so it is not leaked. On success the
        // caller owns it.
        ByteBuf buf = alloc.buffer();
        try {
            CODEC.messageToByteBuf(message, buf);
            return buf;
        } catch (MessageCodecException e) {
            buf.release();
            throw e;
        }
    }

    public static DoipMessage decode(ByteBuf in) throws MessageCodecException {
        return CODEC.byteBufToMessage(in);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, DoipMessage message, List<Object> out) throws Exception {
        out.add(encode(ctx.alloc(), message));
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        out.add(decode(in));
    }
}
