package org.syrorio.dogp.sample;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.dogp.NettyUDPDOGPAddressServer;

public class TestAddressSystemMain {
  static Logger LOGGER = LogManager.getLogger(TestAddressSystemMain.class);

  public static void main(String args[]) throws Exception {
    LOGGER.info("Usage: java -cp doip-audit.jar:./libs/* org.syrorio.dogp.sample.TestAddressSystemMain [dstInjectAddress] [listenPort]\n"
        + "\t\t in default,dstInjectAddress=192.168.1.1:8888 listenPort:21044 ");
    String dstIp = "192.168.1.1";
    int port = 8888;

    if (args.length > 0) {
      String[] split = args[0].split(":");
      dstIp = split[0];
      port = Integer.valueOf(split[1]);
    }
    int lport = 21044;
    if (args.length > 1) {
      lport = Integer.valueOf(args[1]);
    }
    LOGGER.info("configuration: inject dst: " + dstIp + ":" + port + ", listen at: " + lport);

    // The destination is packed into bytes once, here, before the server is created and started.
    DOGPDstNaiveFiller filler = new DOGPDstNaiveFiller(dstIp, port);
    NettyUDPDOGPAddressServer server = new NettyUDPDOGPAddressServer(lport, filler);
    server.start();
  }
}
