package org.syrorio.doip.endpoint.doipServer;

import org.syrorio.doip.endpoint.server.RepositoryHandler;

/** A DOIP service: its listeners, all serving one repository handler. */
public interface DoipServer {
    void setRepositoryHandler(RepositoryHandler handler);

    void start() throws InterruptedException;

    void stop();
}
