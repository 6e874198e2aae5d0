/*
 * Runs a DOIP listener over UDP DOGP that answers every request with a Success response whose body
 * is the fixed text "Heeeee!", and counts each request. The port comes from the first argument and
 * defaults to 21034. That is the same default target used by TestGateWaySystemMain and
 * DOGPOp1TestClient.
 */
package org.syrorio.dogp.sample;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.dogp.NettyUDPDOGPListener;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipRequestHandler;

public class TestDOIPOverDOGPMain {
  static Logger LOGGER = LogManager.getLogger(TestDOIPOverDOGPMain.class);

  public static void main(String[] args) throws Exception {
    LOGGER.info("USAGE: java -cp doip-audit.jar org.syrorio.dogp.sample.TestDOIPOverDOGPMain [port] \n"
        + "\t\tin default, port=21034");
    AtomicInteger i = new AtomicInteger(0);
    int port = 21034;
    if (args.length > 0) {
      port = Integer.valueOf(args[0]);
    }

    DoipListenerConfig config =
        new DoipListenerConfig("udpdogp://127.0.0.1:" + port, "2.1").setDebugPrint(false);
    NettyUDPDOGPListener listener = new NettyUDPDOGPListener(port, config, true);
    RecvCounter counter = new RecvCounter("TestDOIPOverDOGPMain.class");
    counter.start();;
    // The handler is set before start, so that requests arriving right after start already have a
    // handler.
    listener.setRequestHandler(
        new DoipRequestHandler() {
          @Override
          public DoipMessage onRequest(ChannelHandlerContext ctx, DoipMessage msg) {
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            // The response is derived from the request msg with code Success. The body is set
            // afterwards, and create builds the message returned to the listener.
            builder.createResponse(DoipResponseCode.Success, msg);
            builder.setBody("Heeeee!".getBytes());
            counter.inc();
            return builder.create();
          }
        });
    listener.start();

  }
}
