package org.syrorio.doip.endpoint.server;

/**
 * One listener of a DOIP service: its URL (tcp://, udp://, tls://, udpdogp://host:port), the DOIP
 * protocol version and the message format (e.g. "delimiter" or "packet"; null picks the transport's
 * default).
 */
public class DoipListenerConfig {
  public String url;
  public String protocolVersion;
  public String messageFormat;
  public boolean debugPrint;

  /**
   * No-argument constructor, so Gson can build the object and fill its fields.
   */
  public DoipListenerConfig() {}

  public DoipListenerConfig(String url, String protocolVersion) {
    this.url = url;
    this.protocolVersion = protocolVersion;
  }

  /**
   * Returns this so calls can be chained.
   */
  public DoipListenerConfig setDebugPrint(boolean debugPrint) {
    this.debugPrint = debugPrint;
    return this;
  }
}
