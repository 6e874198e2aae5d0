package org.syrorio.dogp.sample;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.dogp.NettyUDPDOGPAddressServer;

public class TestGateWaySystemMain {
  static Logger LOGGER = LogManager.getLogger(TestGateWaySystemMain.class);

  public static void main(String args[]) throws Exception {
    LOGGER.info("Usage: java -cp doip-audit.jar:./libs/* org.syrorio.dogp.sample.TestGateWaySystemMain [dstInjectAddress] [listenPort]\n"
        + "\t\t in default,dstInjectAddress=127.0.0.1:21034 listenPort:21046 ");
    String dstIp = "127.0.0.1";
    int port = 21034;

    if (args.length > 0) {
      // The first argument is "ip:port"; the second argument, if given, is the listen port.
      String[] split = args[0].split(":");
      dstIp = split[0];
      port = Integer.valueOf(split[1]);
    }
    int lport = 21046;
    if (args.length > 1) {
      lport = Integer.valueOf(args[1]);
    }
    LOGGER.info("configuration: inject dst: " + dstIp + ":" + port + ", listen at: " + lport);

    DOGPGatewayNaiveFiller filler = new DOGPGatewayNaiveFiller(dstIp, port);
    NettyUDPDOGPAddressServer server = new NettyUDPDOGPAddressServer(lport, filler);
    server.start();
  }
}
