/*
 * Checks what clients answer when no server replies. A TCP client is aimed at a port with no
 * listener, and a UDP channel with a one-second timeout is aimed at a port where nothing answers.
 */
package org.syrorio.doip.endpoint.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;

public class DoipClientImplTest {
  @Test
  public void noConnectionAnswersConnectFailed() throws Exception {
    int port;
    // Binding port 0 and closing at once yields a port that nothing listens on, so the connect is
    // refused.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    DoipClientImpl client = new DoipClientImpl();
    client.connect(ClientConfig.fromUrl("tcp://127.0.0.1:" + port));
    assertFalse(client.isConnected());
    CompletableFuture<DoipMessage> reply = new CompletableFuture<>();
    // Even when unconnected, hello still calls back with a "connect failed" body, within 1 second.
    client.hello("86.5000.470/doip.any", reply::complete);
    assertEquals("connect failed", reply.get(1, TimeUnit.SECONDS).body.getDataAsJsonString());
  }

  @Test
  public void unansweredRequestTimesOut() throws Exception {
    int port;
    // A UDP send needs no listener, so the request simply goes unanswered until the channel's
    // timeout fires.
    try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
    NettyDoipUDPClientChannel channel = new NettyDoipUDPClientChannel();
    channel.setTimeoutSecond(1);
    channel.connect("udp://127.0.0.1:" + port);
    try {
      DoipMessage request = new DoipMessageFactory.DoipMessageBuilder()
          .createRequest("86.5000.470/doip.any", BasicOperations.Hello.getName()).create();
      CompletableFuture<DoipMessage> reply = new CompletableFuture<>();
      channel.sendMessage(request, reply::complete);
      // The 5-second wait leaves room for the 1-second channel timeout.
      DoipMessage timeout = reply.get(5, TimeUnit.SECONDS);
      assertTrue(DoipMessageFactory.isLocalTimeoutMessage(timeout));
      // The timeout reply carries the request's id, so the caller can match it to the request.
      assertEquals(request.requestID, timeout.requestID);
      assertEquals(DoipResponseCode.UnKnownError, timeout.header.parameters.response);
    } finally {
      // Closed in finally so the channel is released even when an assertion fails.
      channel.close();
    }
  }
}
