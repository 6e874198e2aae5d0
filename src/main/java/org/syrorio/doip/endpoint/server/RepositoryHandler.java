/*
 * Declares one handler per basic DOIP operation, each turning a request into its reply message;
 * RequestHandlerImpl picks the method, and operations without one end in handleUnknown.
 */
package org.syrorio.doip.endpoint.server;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;

public interface RepositoryHandler {
    DoipMessage handleHello(DoipMessage request);

    DoipMessage handleListOps(DoipMessage request);

    DoipMessage handleCreate(DoipMessage request);

    DoipMessage handleUpdate(DoipMessage request);

    DoipMessage handleDelete(DoipMessage request);

    DoipMessage handleRetrieve(DoipMessage request);

    /** Operations a repository does not serve are declined. */
    default DoipMessage handleUnknown(DoipMessage request) {
        // The body names the operation string as received, encoded in the platform default
        // charset.
        return new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.Declined, request)
                .setBody(("unsupported operation: " + request.header.parameters.operation).getBytes()).create();
    }
}
