package org.syrorio.doip.endpoint.client;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

/** One connection to a DOIP service, for one URL scheme (tcp, udp, tls, ...). */
public interface DoipClientChannel {
    /**
     * The url carries the scheme this channel serves. Failures are thrown to the caller.
     */
    void connect(String url) throws Exception;

    void close();

    boolean isConnected();

    /** cb may be null: the reply is then dropped. */
    void sendMessage(DoipMessage message, DoipMessageCallback cb);

    /**
     * Seconds a later request waits for its reply before its callback gets a timeout response.
     */
    void setTimeoutSecond(int timeoutSecond);
}
