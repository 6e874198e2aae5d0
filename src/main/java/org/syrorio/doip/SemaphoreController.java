/*
 * Wraps another inbound handler so that at most 20 calls into it run at once through this
 * instance, forwarding each DOIP message and releasing the permit even when the wrapped handler
 * throws.
 */
package org.syrorio.doip;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.Semaphore;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public class SemaphoreController extends SimpleChannelInboundHandler<DoipMessage> {
  Semaphore semaphore = new Semaphore(20);
  SimpleChannelInboundHandler<DoipMessage> handler;

  public SemaphoreController(SimpleChannelInboundHandler<DoipMessage> handler) {
    this.handler = handler;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext channelHandlerContext, DoipMessage doipMessage)
      throws Exception {
    // Blocks the calling thread until a permit frees up; exceptions below are printed and
    // swallowed.
    semaphore.acquire();
    try {
      this.handler.channelRead(channelHandlerContext, doipMessage);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      semaphore.release();
    }
  }
}
