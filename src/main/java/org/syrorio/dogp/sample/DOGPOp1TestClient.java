/*
 * Sends one hello for a DO identifier to a UDP DOGP endpoint and waits for the reply, over a
 * client channel built with an opcode value taken from the command line. main parses the
 * arguments, then calls init and sendMsg in that order. init must come first because it creates
 * and connects the client that sendMsg uses. sendMsg blocks the calling thread until the reply
 * callback has run.
 */
package org.syrorio.dogp.sample;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.dogp.client.NettyDOGPUDPClientChannelWithOpChanger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.EndpointFactory;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public class DOGPOp1TestClient {
  private final int port;
  private final String id;
  private final String ip;
  private final byte changedOp;
  DoipClientImpl client;
  static Logger LOGGER = LogManager.getLogger(DOGPTestClient.class);

  public DOGPOp1TestClient(String ip, int port, String id, byte changedOp) {
    this.ip = ip;
    this.port = port;
    this.id = id;
    this.changedOp = changedOp;
    LOGGER.info(
        String.format("client configuration, ip:%s port:%d id:%s changedop:%d", ip, port, id, changedOp));
  }

  public void init() {
    // The url scheme must match the name the channel is registered under below, so that connect
    // selects that channel.
    ClientConfig config = ClientConfig.fromUrl(String.format("udpdogp://%s:%d", ip, port));
    client = new DoipClientImpl();
    // Registration has to happen before connect, or the "udpdogp" scheme would not resolve to this
    // channel.
    EndpointFactory.addClientChannel("udpdogp", new NettyDOGPUDPClientChannelWithOpChanger(changedOp));
    client.connect(config);
  }

  public static void main(String[] args) {
    String ip = "127.0.0.1";
    int port = 21034;
    String id = "defaulttest/id/1";
    if (args.length > 0) {
      String[] ipAndPort = args[0].split(":");
      ip = ipAndPort[0];
      port = Integer.valueOf(ipAndPort[1]);
    }
    if (args.length > 1) {
      id = args[1];
    }
    int changedop = 0;
    if (args.length > 2) {
      changedop = Integer.valueOf(args[2]);
    }
    // The opcode is narrowed to a byte, so only its low eight bits survive, e.g. 300 becomes 44.
    DOGPOp1TestClient client = new DOGPOp1TestClient(ip, port, id, (byte) changedop);
    client.init();
    client.sendMsg();
  }



  public void sendMsg() {


    AtomicInteger i = new AtomicInteger(0);
    client.hello(id, new DoipMessageCallback() {
      @Override
      public void onResult(DoipMessage msg) {
        // The body is printed as JSON only when its length is non-zero; an empty body logs
        // "-empty-".
        LOGGER.info(String.format("header:0x%x doid:%s operation:%s req:%d bodyDataLen:%d bd:%s",
            msg.header.getFlag(), msg.header.parameters.id, msg.header.parameters.operation, msg.requestID,
            msg.body.getLength(),
            msg.body.getLength() > 0 ? msg.body.getDataAsJsonString() : "-empty-"));
        i.incrementAndGet();
      }
    });
    // Spins, yielding the CPU, until the callback has counted a reply; the counter is atomic
    // because the callback may run on another thread.
    while (i.get() == 0) {
      Thread.yield();
    }

  }
}
