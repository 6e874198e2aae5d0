/*
 * Endpoint context backed by a Netty channel: the client and server IPs come from the channel's
 * remote and local addresses. The server DOID is the service DOID passed in, and the client DOID
 * is always the fixed string "unknown".
 */
package org.syrorio.doip.audit.writer;

import io.netty.channel.ChannelHandlerContext;

public class ServerContext extends EndpointContext {
  private final ChannelHandlerContext ctx;
  private final String serviceDoid;

  public ServerContext(ChannelHandlerContext ctx, String serviceDoid) {
    this.ctx = ctx;
    this.serviceDoid = serviceDoid;
  }

  @Override
  public String getClientIP() {
    try {
      return extractIP(ctx.channel().remoteAddress());
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public  String getClientDoId() {
    return "unknown";
  }

  @Override
  public String getServerIP() {
    try {
      return extractIP(ctx.channel().localAddress());
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public String getServerDoId() {
    try {
      return serviceDoid;
    } catch (Exception e) {
      return null;
    }
  }
}
