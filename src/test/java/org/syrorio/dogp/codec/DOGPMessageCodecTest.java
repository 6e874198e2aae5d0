/*
 * Runs DOGPMessageCodec in an EmbeddedChannel in both directions. A DOGPMessage written outbound
 * becomes a DatagramPacket addressed to the message's sender. Feeding that packet's content back
 * inbound gives the same opcode, dst, DOIP request id, id and body. The src field, never set,
 * comes back null, and the decoded sender is the packet's sender address.
 */
package org.syrorio.dogp.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;

public class DOGPMessageCodecTest {

  @Test
  public void roundTripKeepsHeaderAndPayloadAndUnsetSrcStaysUnset() {
    DoipMessage hello = new DoipMessageFactory.DoipMessageBuilder()
        .createRequest("defaulttest/id/1", "0.DOIP/Op.Hello").setBody("hi".getBytes()).create();
    InetSocketAddress to = new InetSocketAddress("127.0.0.1", 8888);
    DOGPMessage msg = new DOGPMessage((byte) 2, hello).setDst(InetAddressUtil.convertIpPortToBytes("127.0.0.1", 8888));
    // On the outbound side the sender field becomes the datagram's recipient, as the next
    // assertion checks.
    msg.setSender(to);

    EmbeddedChannel channel = new EmbeddedChannel(new DOGPMessageCodec());
    channel.writeOutbound(msg);
    DatagramPacket packet = channel.readOutbound();
    assertEquals(to, packet.recipient());
    assertArrayEquals(new byte[] {127, 0, 0, 1, 0x22, (byte) 0xB8}, msg.getDst());

    InetSocketAddress from = new InetSocketAddress("127.0.0.1", 40000);
    // The recipient is null here, so the decoded message depends only on the content and the
    // sender.
    channel.writeInbound(new DatagramPacket(packet.content(), null, from));
    DOGPMessage back = channel.readInbound();
    assertEquals(2, back.opcode);
    assertNull(back.getSrc());
    assertEquals(to, InetAddressUtil.convertBytesToInetSocketAddress(back.getDst()));
    assertEquals(from, back.getSender());
    assertEquals(hello.requestID, back.getDoipMessage().requestID);
    assertEquals("defaulttest/id/1", back.getDoipMessage().header.parameters.id);
    assertEquals("hi", back.getDoipMessage().body.getDataAsJsonString());
  }
}
