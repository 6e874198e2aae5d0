/*
 * Integration tests of DOGP over UDP on local free ports. The first starts an echo DOIP listener,
 * an address server whose gateway filler points at it, and a DOIP client over the gateway. It then
 * sends 200 hellos and expects 200 success replies with the echoed body. The second sends one
 * hello from a client channel built with opcode 1 to an address server with a fixed dst filler. It
 * checks that the returned DOGP message has opcode 2, the filled destination and the request's id.
 * Each test stops what it started in finally.
 */
package org.syrorio.dogp.sample;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.syrorio.dogp.NettyUDPDOGPAddressServer;
import org.syrorio.dogp.NettyUDPDOGPListener;
import org.syrorio.dogp.client.NettyDOGPUDPClientChannel;
import org.syrorio.dogp.client.NettyDOGPUDPClientChannelWithOpChanger;
import org.syrorio.dogp.codec.DOGPMessage;
import org.syrorio.dogp.codec.InetAddressUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.EndpointFactory;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipRequestHandler;

public class DOGPChainTest {

  /**
   * Binds a UDP socket to port 0 and closes it at once, only to learn a port number the OS reports
   * as free.
   */
  private static int freePort() throws Exception {
    try (DatagramSocket s = new DatagramSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static DoipMessage hello() {
    return new DoipMessageFactory.DoipMessageBuilder().createRequest("defaulttest/id/1", "0.DOIP/Op.Hello").create();
  }

  /** client -> gateway -> echo listener, whose replies go straight back to the client (src). */
  @Test
  public void repliesThroughTheGatewayReachTheClient() throws Exception {
    int servicePort = freePort();
    int gatewayPort = freePort();
    NettyUDPDOGPListener listener = new NettyUDPDOGPListener(servicePort,
        new DoipListenerConfig("udpdogp://127.0.0.1:" + servicePort, "2.1"), true);
    listener.setRequestHandler(new DoipRequestHandler() {
      @Override
      public DoipMessage onRequest(DoipMessage msg) {
        // Every request gets a Success reply with the fixed body that the loop below checks.
        return new DoipMessageFactory.DoipMessageBuilder()
            .createResponse(DoipResponseCode.Success, msg).setBody("Heeeee!".getBytes()).create();
      }
    });
    NettyUDPDOGPAddressServer gateway =
        new NettyUDPDOGPAddressServer(gatewayPort, new DOGPGatewayNaiveFiller("127.0.0.1", servicePort));
    DoipClientImpl client = new DoipClientImpl();
    // Registers the channel under the udpdogp scheme used by the URL passed to client.connect.
    EndpointFactory.addClientChannel("udpdogp", new NettyDOGPUDPClientChannel());
    int count = 200;
    // The capacity equals count, so add, which throws on a full queue, cannot fail for the 200
    // expected replies.
    BlockingQueue<DoipMessage> replies = new ArrayBlockingQueue<>(count);
    try {
      listener.start();
      gateway.start();
      client.connect(ClientConfig.fromUrl("udpdogp://127.0.0.1:" + gatewayPort));
      // All hellos are sent without waiting, so up to 200 requests are in flight at once.
      for (int i = 0; i < count; i++) client.hello("defaulttest/id/1", replies::add);
      for (int i = 0; i < count; i++) {
        // poll gives null after 10 seconds without a reply, and the next line then throws and
        // fails the test.
        DoipMessage reply = replies.poll(10, TimeUnit.SECONDS);
        assertEquals(DoipResponseCode.Success, reply.header.parameters.response);
        assertEquals("Heeeee!", reply.body.getDataAsJsonString());
      }
    } finally {
      // Shut down in the reverse of the order they were started.
      client.close();
      gateway.stop();
      listener.stop();
    }
  }

  /** The address server turns opcode 1 into 2 and fills dst; the reply is the request itself. */
  @Test
  public void addressServerFillsDestination() throws Exception {
    int port = freePort();
    NettyUDPDOGPAddressServer server = new NettyUDPDOGPAddressServer(port, new DOGPDstNaiveFiller("127.0.0.1", 8888));
    BlockingQueue<DOGPMessage> headers = new ArrayBlockingQueue<>(1);
    // received is overridden to capture the raw DOGP message, not just the DOIP reply.
    NettyDOGPUDPClientChannel client = new NettyDOGPUDPClientChannelWithOpChanger((byte) 1) {
      @Override
      protected void received(DOGPMessage msg) {
        headers.add(msg);
      }
    };
    try {
      server.start();
      client.connect("udpdogp://127.0.0.1:" + port);
      DoipMessage request = hello();
      // No callback is passed; the reply is observed only through received.
      client.sendMessage(request, null);
      DOGPMessage reply = headers.poll(10, TimeUnit.SECONDS);
      assertEquals(2, reply.opcode);
      assertEquals(new InetSocketAddress("127.0.0.1", 8888), InetAddressUtil.convertBytesToInetSocketAddress(reply.getDst()));
      assertEquals(request.requestID, reply.getDoipMessage().requestID);
    } finally {
      client.close();
      server.stop();
    }
  }
}
