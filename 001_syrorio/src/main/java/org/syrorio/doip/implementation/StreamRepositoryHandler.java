package org.syrorio.doip.implementation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.Element;
import org.syrorio.doip.core.model.handleRecord.DoHandleRecord;
import org.syrorio.doip.core.utils.DoipGson;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.endpoint.doipServer.RepositoryHandlerBase;
import org.syrorio.doip.endpoint.irpClient.GlobalIrpClient;

/**
 * The repository of a stream service (Mp3Repository): digital objects whose elements carry a stream's
 * bytes (e.g. an mp3 file), held in memory while the service runs. A Retrieve that names an element
 * gets that element's bytes as the reply body, as they were stored.
 */
public class StreamRepositoryHandler extends RepositoryHandlerBase {
    Logger logger = Logger.getLogger(StreamRepositoryHandler.class);
    /** DOID to the object's JSON, so every request works on its own copy. */
    Map<String, String> store = new ConcurrentHashMap<>();

    public StreamRepositoryHandler(DoipServiceInfo info) {
        super(info);
    }

    @Override
    public DoipMessage handleHello(DoipMessage request) {
        return replyDoipServiceInfo(request);
    }

    @Override
    public DoipMessage handleListOps(DoipMessage request) {
        return replyAllOperations(request);
    }

    @Override
    public DoipMessage handleCreate(DoipMessage request) {
        try {
            DigitalObject digitalObject = request.body.getDataAsDigitalObject();
            if (!request.header.parameters.id.equals(serviceInfo.id))
                return replyStringWithStatus(request,
                        "Wrong operation targetID, should be: " + serviceInfo.id, DoipResponseCode.Invalid);
            if (digitalObject.id == null || digitalObject.id.equals(""))
                digitalObject.id = GlobalIrpClient.getGlobalClient()
                        .register(new DoHandleRecord(serviceInfo.owner, serviceInfo.id));
            if (store.putIfAbsent(digitalObject.id, DoipGson.getDoipGson().toJson(digitalObject)) != null)
                return replyStringWithStatus(request,
                        "Failed: the data of this DO is already existed.", DoipResponseCode.DoAlreadyExist);
            logger.info("create stream DO " + digitalObject.id + ", body length: " + request.body.getLength());
            return replyDO(request, withoutData(digitalObject));
        } catch (Exception e) {
            e.printStackTrace();
            return replyStringWithStatus(request, "Server Exception: " + e.getMessage(),
                    DoipResponseCode.MoreThanOneErrors);
        }
    }

    @Override
    public DoipMessage handleUpdate(DoipMessage request) {
        try {
            DigitalObject digitalObject = request.body.getDataAsDigitalObject();
            if (!request.header.parameters.id.equals(digitalObject.id))
                return replyStringWithStatus(request,
                        "Invalid request: different identifiers in DO and message header.", DoipResponseCode.Invalid);
            if (store.replace(digitalObject.id, DoipGson.getDoipGson().toJson(digitalObject)) == null)
                return replyStringWithStatus(request, "Failed: DO is not existed.", DoipResponseCode.DoNotFound);
            return replyDO(request, withoutData(digitalObject));
        } catch (Exception e) {
            e.printStackTrace();
            return replyStringWithStatus(request, "Server Exception: " + e.getMessage(),
                    DoipResponseCode.MoreThanOneErrors);
        }
    }

    @Override
    public DoipMessage handleDelete(DoipMessage request) {
        if (store.remove(request.header.parameters.id) == null)
            return replyStringWithStatus(request, "Failed: DO is not existed.", DoipResponseCode.DoNotFound);
        return replyNull(request);
    }

    @Override
    public DoipMessage handleRetrieve(DoipMessage request) {
        String json = store.get(request.header.parameters.id);
        if (json == null)
            return replyStringWithStatus(request, "Failed: DO is not existed.", DoipResponseCode.DoNotFound);
        DigitalObject ret = DoipGson.getDoipGson().fromJson(json, DigitalObject.class);
        if (request.header.parameters.attributes != null && request.header.parameters.attributes.has("element")) {
            String elementID = request.header.parameters.attributes.get("element").getAsString();
            if (ret.elements != null)
                for (Element e : ret.elements)
                    if (e.id.equals(elementID))
                        return new DoipMessageFactory.DoipMessageBuilder()
                                .createResponse(DoipResponseCode.Success, request).setBody(e.getData()).create();
            return replyStringWithStatus(request, "element not found: " + elementID, DoipResponseCode.DoNotFound);
        }
        if (request.header.parameters.attributes == null
                || !request.header.parameters.attributes.has("includeElementData"))
            withoutData(ret);
        return replyDO(request, ret);
    }

    static DigitalObject withoutData(DigitalObject digitalObject) {
        if (digitalObject.elements != null)
            for (Element e : digitalObject.elements)
                e.excludeData();
        return digitalObject;
    }
}
