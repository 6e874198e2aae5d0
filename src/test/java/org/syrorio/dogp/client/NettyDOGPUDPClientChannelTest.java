/*
 * Checks that a request sent over the UDP DOGP client channel to a socket that never replies still
 * completes its callback, with the local-timeout message, once the one-second timeout runs out.
 */
package org.syrorio.dogp.client;

import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;

public class NettyDOGPUDPClientChannelTest {

  @Test
  public void unansweredRequestTimesOut() throws Exception {
    NettyDOGPUDPClientChannel channel = new NettyDOGPUDPClientChannel();
    CompletableFuture<DoipMessage> reply = new CompletableFuture<>();
    // a bound socket that never answers
    try (DatagramSocket silent = new DatagramSocket(0)) {
      // The 5-second get below leaves room for this 1-second timeout to fire before the test gives
      // up.
      channel.setTimeoutSecond(1);
      channel.connect("udpdogp://127.0.0.1:" + silent.getLocalPort());
      channel.sendMessage(new DoipMessageFactory.DoipMessageBuilder()
          .createRequest("defaulttest/id/1", "0.DOIP/Op.Hello").create(), reply::complete);
      assertTrue(DoipMessageFactory.isLocalTimeoutMessage(reply.get(5, TimeUnit.SECONDS)));
    } finally {
      // Runs after the silent socket is closed and even when get or the assertion fails.
      channel.close();
    }
  }
}
