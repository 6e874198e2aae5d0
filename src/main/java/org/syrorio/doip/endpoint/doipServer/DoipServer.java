package org.syrorio.doip.endpoint.doipServer;

import org.syrorio.doip.endpoint.server.DoipRequestHandler;
import org.syrorio.doip.endpoint.server.RepositoryHandler;

/** A DOIP service: its listeners, all serving one repository handler. */
public interface DoipServer {
    /**
     * Set this before start: the listeners call the request handler on every message.
     */
    void setRepositoryHandler(RepositoryHandler handler);

    /** Serves a request handler of its own instead (e.g. one that wraps a repository handler). */
    void setRequestHandler(DoipRequestHandler handler);

    void start() throws InterruptedException;

    void stop();
}
