/*
 * Carries the target URL and protocol version for a client connection; fromUrl(url) fills in
 * version "2.1".
 */
package org.syrorio.doip.endpoint.client;

public class ClientConfig {
    public static final String DEFAULT_PROTOCOL_VERSION = "2.1";

    public String url;
    public String protocolVersion;

    public static ClientConfig fromUrl(String url) {
        return fromUrl(url, DEFAULT_PROTOCOL_VERSION);
    }

    public static ClientConfig fromUrl(String url, String protocolVersion) {
        ClientConfig config = new ClientConfig();
        config.url = url;
        config.protocolVersion = protocolVersion;
        return config;
    }
}
