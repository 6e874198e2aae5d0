/*
 * Turns one incoming DOGP request into the response to send back, or null to send nothing.
 */
package org.syrorio.dogp;

import io.netty.channel.ChannelHandlerContext;

import org.syrorio.dogp.codec.DOGPMessage;

public interface DOGPRequestHandler {
  DOGPMessage onRequest(ChannelHandlerContext responseContext, DOGPMessage request);
}
