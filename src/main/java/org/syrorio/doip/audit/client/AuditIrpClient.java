/*
 * Keeps one framed TCP connection to the router on a shared daemon event loop and pushes each IRP
 * request through an AuditIrpClientHandler, blocking the caller until the reply arrives. resolve,
 * register and unRegister all go through send, which reconnects when the channel is down and turns
 * failure replies into IrpClientException. Each reconnect builds a new handler that captures the
 * auditConfig current at that moment, which is why getAuditConfig reconnects after storing a new
 * one. A failed connect in the constructor is only logged, and the first send then retries.
 */
package org.syrorio.doip.audit.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.AuditIrpMessageFactory;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditRepo;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.exception.IrpConnectException;
import org.syrorio.irp.stateinfo.StateInfoBase;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

/** Resolves, registers and unregisters DOIDs on the IRP router at routerURI (tcp://host:port), signed and audited. */
public class AuditIrpClient {
  static Logger LOGGER = LogManager.getLogger(AuditIrpClient.class);
  /**
   * Shared by every instance. Zero threads lets Netty choose its default count, and daemon threads
   * do not keep the program running.
   */
  static final EventLoopGroup GROUP = new NioEventLoopGroup(0, new DefaultThreadFactory("irp-client", true));
  static final int TIMEOUT_SECONDS = 10;
  final EndpointConfig config;
  final SM2Signer signer;
  final DoIdWrapper clientDoId;
  final DoIdWrapper serverDoId = new DoIdWrapper(null);
  AuditConfig auditConfig;
  AuditIrpClientHandler handler;
  Channel channel;

  public AuditIrpClient(EndpointConfig config) {
    this.config = config;
    // With both keys configured, the signer is built from them through the config's own JSON form;
    // otherwise a fresh key pair is generated for this instance alone.
    if (config.publicKey != null && config.privateKey != null)
      signer = new SM2Signer(SM2KeyPair.fromJson(new Gson().toJson(config)));
    else signer = new SM2Signer(SM2Util.generateSM2KeyPair());
    clientDoId = new DoIdWrapper(config.repoName);
    try {
      reconnect();
    } catch (IrpConnectException e) {
      LOGGER.warn(e.getMessage());
    }
  }

  /**
   * synchronized so that reconnects from send and from getAuditConfig cannot interleave closing
   * and opening channels.
   */
  public synchronized void reconnect() throws IrpConnectException {
    if (channel != null) channel.close().syncUninterruptibly();
    handler = new AuditIrpClientHandler(clientDoId, serverDoId, signer, auditConfig);
    try {
      URI uri = URI.create(config.routerURI.contains("://") ? config.routerURI : "tcp://" + config.routerURI);
      final AuditIrpClientHandler h = handler;
      channel = new Bootstrap().group(GROUP).channel(NioSocketChannel.class)
          .handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
              // Each inbound frame starts with a four-byte length that the decoder strips, so h
              // sees only the body; frames above 16 MiB (1 << 24) are rejected.
              ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1 << 24, 0, 4, 0, 4), h);
            }
          }).connect(uri.getHost(), uri.getPort()).sync().channel();
    } catch (Exception e) {
      channel = null;
      throw new IrpConnectException("can't connect to router " + config.routerURI + ": " + e);
    }
  }

  /** Asks the router for its audit repository (opcode 802) and logs this client's IRP exchanges by it from now on. */
  public AuditConfig getAuditConfig() {
    AuditRepo repo = null;
    try {
      repo = AuditIrpMessageFactory.getAuditRepo((IrpResponse) send(AuditIrpMessageFactory.newAuditRepoRequest()));
    } catch (Exception e) {
      LOGGER.warn("audit repo query failed: " + e.getMessage());
    }
    // When the query fails, repo stays null and auditType is passed as null as well.
    auditConfig = AuditConfig.newInstance(repo, repo == null ? null : config.auditType, config.extraConfig);
    try {
      reconnect();
    } catch (IrpConnectException e) {
      LOGGER.warn(e.getMessage());
    }
    return auditConfig;
  }

  public StateInfoBase resolve(String doid) throws IrpClientException {
    StateInfoBase info = new StateInfoBase();
    info.handleValues = IrpMessage.fromByte2Json(send(new IrpRequest(IrpMessageCode.OC_RESOLUTION, doid)).doidValues);
    return info;
  }

  /** Registers the values under a new DOID that the router assigns (prefixed by handleValues.repoId, if any). */
  public String register(StateInfoBase info) throws IrpClientException {
    JsonObject values = info.handleValues;
    // With no handleValues or no repoId entry, the request carries an empty prefix.
    String prefix = values != null && values.has("repoId") ? values.get("repoId").getAsString() : "";
    IrpRequest req = new IrpRequest(IrpMessageCode.OC_CREATE_DOID, prefix);
    req.doidValues = IrpMessage.fromJson2Byte(values);
    return send(req).getDoid();
  }

  public void unRegister(String doid) throws IrpClientException {
    send(new IrpRequest(IrpMessageCode.OC_DELETE_DOID, doid));
  }

  private IrpMessage send(IrpRequest req) throws IrpClientException {
    AuditIrpClientHandler h;
    // The lock covers only the reconnect check and the handler read. The wait below happens
    // outside it, so concurrent sends do not queue on this lock.
    synchronized (this) {
      if (channel == null || !channel.isActive()) {
        try {
          reconnect();
        } catch (IrpConnectException e) {
          throw new IrpClientException(e.getMessage());
        }
      }
      // Captured under the lock, so a later reconnect by another thread does not swap the handler
      // this request uses.
      h = handler;
    }
    CompletableFuture<IrpMessage> future = new CompletableFuture<>();
    h.sendMessage(req, future::complete);
    IrpMessage resp;
    try {
      // Waits up to 10 seconds; a timeout, an interrupt and an exceptional completion all end as
      // IrpClientException.
      resp = future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new IrpClientException("no reply from router: " + e);
    }
    // error replies (IrpResponse.newErrorResponse, also for a reply whose signature fails) carry no doid, values {"error"}
    JsonObject values = resp.doid == null && resp.doidValues != null ? IrpMessage.fromByte2Json(resp.doidValues) : null;
    // A success code still counts as an error if the values hold an error entry, and the thrown
    // message prefers that text over the code's description.
    if (resp.header.responseCode != IrpMessageCode.RC_SUCCESS || (values != null && values.has("error")))
      throw new IrpClientException(values != null && values.has("error") ? values.get("error").getAsString()
          : IrpMessageCode.getResponseCodeInfo(resp.header.responseCode));
    return resp;
  }
}
