package org.syrorio.doip.implementation;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.Element;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;

/**
 * The repository of a stream service (Mp3Repository): digital objects whose elements carry a stream's
 * bytes (e.g. an mp3 file), kept in RocksDB under ./streamDB/. A Retrieve that names an element gets
 * that element's bytes as the reply body, as they were stored.
 */
public class StreamRepositoryHandler extends SimpleRepositoryHandler {

    /**
     * Objects of this repository are kept in their own RocksDB directory, ./streamDB/, apart from
     * other repositories.
     */
    public StreamRepositoryHandler(DoipServiceInfo info) {
        super(info, new DoStorageRocksDBImpl("./streamDB/"));
    }

    /**
     * Only a Retrieve with an "element" attribute that equals an element id gets the raw element
     * bytes back.
     */
    @Override
    public DoipMessage handleRetrieve(DoipMessage request) {
        DigitalObject ret = store.getDoByID(request.header.parameters.id);
        if (ret != null && ret.elements != null && request.header.parameters.attributes != null
                && request.header.parameters.attributes.has("element"))
            for (Element e : ret.elements)
                if (e.id.equals(request.header.parameters.attributes.get("element").getAsString()))
                    return new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.Success, request)
                            .setBody(e.getData()).create();
        // No object, no elements, no "element" attribute or no matching id: the parent's usual
        // Retrieve answers.
        return super.handleRetrieve(request);
    }
}
