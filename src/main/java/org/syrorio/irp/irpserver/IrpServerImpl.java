/*
 * Wraps a NettyIrpListener that serves the records of the public requestCallback handler. getPort
 * reads the listener, so it needs start to have run first. stop does nothing before start.
 */
package org.syrorio.irp.irpserver;

public class IrpServerImpl {
  protected IrpServerInfo info;
  public IrpRequestHandlerImpl requestCallback = new IrpRequestHandlerImpl();
  private NettyIrpListener listener;

  public IrpServerImpl(IrpServerInfo info) {
    this.info = info;
  }

  /** Listens on info's host and port (0: a free port, see getPort). */
  public void start() throws InterruptedException {
    listener = new NettyIrpListener(info.host, info.port, requestCallback);
    listener.start();
  }

  public int getPort() {
    return listener.port;
  }

  public void stop() {
    if (listener != null) listener.stop();
  }
}
