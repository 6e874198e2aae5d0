package org.syrorio.doip.endpoint.server;

/** One listening endpoint of a DOIP service; it passes each request to the request handler and sends back its reply. */
public interface DoipListener {
    /**
     * Set this before start; the netty listeners read it on every request.
     */
    void setRequestHandler(DoipRequestHandler requestHandler);

    void start() throws InterruptedException;

    void stop();
}
