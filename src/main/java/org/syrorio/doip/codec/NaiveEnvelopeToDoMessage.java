/*
 * Writes a DoipMessage into a Netty ByteBuf and reads it back in the same order. Header and
 * credential travel as Gson JSON and the body as raw bytes, and any runtime failure on either side
 * is wrapped in MessageCodecException.
 */
package org.syrorio.doip.codec;

import com.google.gson.Gson;
import io.netty.buffer.ByteBuf;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.exception.MessageCodecException;

import java.nio.charset.StandardCharsets;

/**
 * The one binary form of a DOIP message, used by every transport and for audit hashes:
 * requestID (int), flag (int), header JSON, body bytes, credential JSON; each part is an int length
 * (-1 for none) followed by its bytes. The same message always gives the same bytes.
 */
public class NaiveEnvelopeToDoMessage {
    private static final Gson GSON = new Gson();

    public void messageToByteBuf(DoipMessage message, ByteBuf out) throws MessageCodecException {
        try {
            out.writeInt(message.requestID);
            int flag = message.header.getFlag();
            // The credential bit comes from the message itself, so the flag matches whether a
            // credential part follows.
            if (message.credential != null) flag |= DoipMessage.Header.FLAG_CREDENTIAL;
            out.writeInt(flag);
            writePart(out, GSON.toJson(message.header).getBytes(StandardCharsets.UTF_8));
            // A null body and a body with null bytes both write length -1.
            writePart(out, message.body == null ? null : message.body.encodedData);
            writePart(out, message.credential == null ? null : GSON.toJson(message.credential).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new MessageCodecException("cannot encode message: " + e);
        }
    }

    public DoipMessage byteBufToMessage(ByteBuf in) throws MessageCodecException {
        try {
            DoipMessage message = new DoipMessage(null, null);
            message.requestID = in.readInt();
            // The flag is read only to move past it; IsRequest comes back with the header JSON,
            // and the credential's presence is known from its own length prefix.
            in.readInt();
            // A header written with length -1 fails here and surfaces as MessageCodecException.
            message.header = GSON.fromJson(new String(readPart(in), StandardCharsets.UTF_8), DoipMessage.Header.class);
            // The bytes go into the Body made by the constructor and stay null when the length was
            // -1.
            message.body.encodedData = readPart(in);
            byte[] credential = readPart(in);
            if (credential != null)
                message.credential = GSON.fromJson(new String(credential, StandardCharsets.UTF_8), DoipMessage.Credential.class);
            return message;
        } catch (RuntimeException e) {
            throw new MessageCodecException("cannot decode message: " + e);
        }
    }

    private static void writePart(ByteBuf out, byte[] part) {
        // null is written as -1, unlike an empty array, which writes 0 and no bytes; a two-byte
        // part is a 4-byte length 2 followed by those two bytes.
        if (part == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(part.length);
        out.writeBytes(part);
    }

    private static byte[] readPart(ByteBuf in) {
        int length = in.readInt();
        // Any negative length reads back as null, so 0 gives an empty array and -1 gives null.
        if (length < 0) return null;
        byte[] part = new byte[length];
        // If fewer bytes are readable than the length says, Netty throws
        // IndexOutOfBoundsException, which both callers wrap.
        in.readBytes(part);
        return part;
    }
}
