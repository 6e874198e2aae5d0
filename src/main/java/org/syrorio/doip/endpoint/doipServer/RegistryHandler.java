package org.syrorio.doip.endpoint.doipServer;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.server.RepositoryHandler;

/** A repository handler that also answers Search. */
public interface RegistryHandler extends RepositoryHandler {
    /**
     * Implementing this makes replyAllOperations list Search as well.
     */
    DoipMessage handleSearch(DoipMessage request);
}
