package org.syrorio.dogp;

import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.dogp.codec.DOGPMessage;
import org.syrorio.dogp.codec.InetAddressUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipRequestHandler;

/**
 * A DOIP listener whose datagrams are DOGP messages. With replyToSrc, a request that names its
 * client in src (a gateway forwarded it) is answered there, not to the gateway that sent it.
 */
public class NettyUDPDOGPListener {
  static Logger LOGGER = LogManager.getLogger(NettyUDPDOGPListener.class);
  private final NettyUDPDOGPAddressServer server;
  private DoipRequestHandler requestHandler;

  public NettyUDPDOGPListener(int port, DoipListenerConfig config, boolean replyToSrc) {
    // Binds to the host of config.url but to the given port, not the URL's port.
    server = new NettyUDPDOGPAddressServer(new InetSocketAddress(URI.create(config.url).getHost(), port),
        (ctx, request) -> {
          // requestHandler is read on each request, so it may be set after construction, but it
          // must be set before the first datagram arrives.
          DoipMessage response = requestHandler.onRequest(ctx, request.getDoipMessage());
          if (config.debugPrint) LOGGER.info("request " + request + ", response: " + (response != null));
          // A null response means no datagram is sent back.
          if (response == null) return null;
          // NettyDOGPAddressHandler answers the request's sender, so point that at the client first.
          if (replyToSrc && request.getSrc() != null)
            request.setSender(InetAddressUtil.convertBytesToInetSocketAddress(request.getSrc()));
          // The reply keeps the opcode and swaps src and dst, so it names the original client as
          // its destination.
          return new DOGPMessage(request.opcode, response).setSrc(request.getDst()).setDst(request.getSrc());
        });
  }

  public void setRequestHandler(DoipRequestHandler requestHandler) {
    this.requestHandler = requestHandler;
  }

  public void start() throws InterruptedException {
    server.start();
  }

  public void stop() {
    server.stop();
  }
}
