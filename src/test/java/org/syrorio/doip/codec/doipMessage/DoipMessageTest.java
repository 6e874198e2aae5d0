/*
 * Checks how a DoipMessage is built and encoded. request builds a Create request with an integer
 * offset attribute, carrying a digital object that has one attribute and one binary element
 * holding the bytes 0, 7 and 255. The tests check that a response copies the request id and that
 * bodies decode. They also check that a message survives both a Gson round trip and the
 * NaiveEnvelopeToDoMessage byte-buffer codec, that a non-object body fails to decode as a
 * DigitalObject, and which local replies count as timeouts.
 */
package org.syrorio.doip.codec.doipMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.Test;
import org.syrorio.doip.codec.NaiveEnvelopeToDoMessage;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.digitalObject.Element;
import org.syrorio.doip.codec.exception.DoDecodeException;
import org.syrorio.doip.codec.operations.BasicOperations;

public class DoipMessageTest {

    private DoipMessage request() {
        DigitalObject digitalObject = new DigitalObject("86.5000.470/do.a", DoType.DO);
        digitalObject.addAttribute("name", "a");
        Element element = new Element("e", "bytes");
        // 255 lies outside Java's signed byte range and is cast, so the element is checked as raw
        // bytes, not text.
        element.setData(new byte[] {0, 7, (byte) 255});
        digitalObject.addElements(element);
        return new DoipMessageFactory.DoipMessageBuilder()
                .createRequest("86.5000.470/do.a", BasicOperations.Create.getName())
                .addAttributes("offset", 3).setBody(digitalObject).create();
    }

    @Test
    public void responseCarriesRequestIdAndBodiesDecode() throws Exception {
        DoipMessage request = request();
        DoipMessage response = new DoipMessageFactory.DoipMessageBuilder()
                .createResponse(DoipResponseCode.Success, request).setBody("done".getBytes()).create();
        // createResponse takes its request id from the request it answers.
        assertEquals(request.requestID, response.requestID);
        assertEquals(DoipResponseCode.Success, response.header.parameters.response);
        assertEquals("done", response.body.getDataAsJsonString());

        // The request body was set from a DigitalObject, so it decodes back into one with its
        // attribute and element bytes intact.
        DigitalObject decoded = request.body.getDataAsDigitalObject();
        assertEquals("a", decoded.attributes.get("name").getAsString());
        assertArrayEquals(new byte[] {0, 7, (byte) 255}, decoded.elements.get(0).getData());
    }

    @Test
    public void survivesGsonAndBinaryRoundTrips() throws Exception {
        DoipMessage request = request();
        // A credential is set so that both round trips also carry it, and the binary decode checks
        // its signer.
        request.credential = new DoipMessage.Credential("04ab");
        DoipMessage restored = new Gson().fromJson(new Gson().toJson(request), DoipMessage.class);
        assertEquals(request.requestID, restored.requestID);
        assertEquals(3, restored.header.parameters.attributes.get("offset").getAsInt());
        // The encoded body bytes must match exactly, not merely decode to equal objects.
        assertArrayEquals(request.body.encodedData, restored.body.encodedData);

        NaiveEnvelopeToDoMessage codec = new NaiveEnvelopeToDoMessage();
        ByteBuf buf = Unpooled.buffer();
        // The message is encoded into a fresh buffer and decoded from that same buffer.
        codec.messageToByteBuf(request, buf);
        DoipMessage decoded = codec.byteBufToMessage(buf);
        assertEquals(request.header.parameters.operation, decoded.header.parameters.operation);
        assertEquals("04ab", decoded.credential.getSigner());
        assertArrayEquals(request.body.encodedData, decoded.body.encodedData);
        // The request flag must survive the binary encoding.
        assertTrue(decoded.header.IsRequest);
    }

    @Test(expected = DoDecodeException.class)
    public void nonObjectBodyIsADecodeError() throws Exception {
        // A JSON array body cannot be read as a digital object, so getDataAsDigitalObject throws
        // DoDecodeException. createResponse accepts a null request here.
        new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.Success, null)
                .setBody("[1,2]".getBytes()).create().body.getDataAsDigitalObject();
    }

    @Test
    public void timeoutRepliesAreMarkedLocal() {
        assertTrue(DoipMessageFactory.isLocalTimeoutMessage(DoipMessageFactory.createTimeoutResponse(5, "x")));
        // A connect-failed reply is also built locally, but it must not count as a timeout.
        assertEquals(false, DoipMessageFactory.isLocalTimeoutMessage(DoipMessageFactory.createConnectFailedResponse(5)));
    }
}
