/*
 * Registry handler base; being a RegistryHandler makes replyAllOperations also list Search.
 */
package org.syrorio.doip.endpoint.doipServer;

import org.syrorio.doip.endpoint.server.DoipServiceInfo;

public abstract class RegistryHandlerBase extends RepositoryHandlerBase implements RegistryHandler {
    public RegistryHandlerBase(DoipServiceInfo serviceInfo) {
        super(serviceInfo);
    }
}
