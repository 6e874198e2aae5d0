/*
 * Serves DOIP requests for a registry that holds metadata objects, keeping a DoStorage and a
 * DoIndexer in step. Create, update and delete change the store first and then the index. Retrieve
 * reads only the store, and search reads only the index. Failures are answered with status
 * replies: bad input gives Invalid or DoNotFound, and exceptions caught in the try blocks become
 * MoreThanOneErrors replies carrying the exception message. Objects are sent back through replyDO
 * after their element data is excluded, unless a retrieve asks to include it.
 */
package org.syrorio.doip.implementation;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.digitalObject.Element;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.core.model.metadata.SearchResult;
import org.syrorio.doip.core.utils.DoipGson;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.endpoint.doipServer.RegistryHandlerBase;

public class SimpleRegistryHandler extends RegistryHandlerBase {
    Logger logger = Logger.getLogger(SimpleRepositoryHandler.class);
    DoStorage store;
    DoIndexer indexer;

    public SimpleRegistryHandler(DoipServiceInfo info, DoStorage store, DoIndexer indexer) {
        super(info);
        this.serviceInfo = info;
        this.store = store;
        this.indexer = indexer;
    }

    @Override
    public DoipMessage handleHello(DoipMessage request) {
        return replyDoipServiceInfo(request);
    }

    @Override
    public DoipMessage handleListOps(DoipMessage request) {
        return replyAllOperations(request);
    }

    /**
     * Accepts a new object only when its type is DoType.Metadata, the request targets this
     * service's own id, and no stored object has the same id. The checks run in that order, so a
     * wrong type is reported before a wrong target.
     */
    @Override
    public DoipMessage handleCreate(DoipMessage request) {
        try {
            DigitalObject digitalObject = request.body.getDataAsDigitalObject();
            if (digitalObject.type != DoType.Metadata)
                return replyStringWithStatus(request, "Invalid DO Type: Only 0.TYPE/DO.Metadata is accepted.",
                        DoipResponseCode.Invalid);
            if (!request.header.parameters.id.equals(serviceInfo.id)) {
                return replyStringWithStatus(request,
                        "Wrong operation targetID, should be: " + serviceInfo.id, DoipResponseCode.Invalid);
            }
            DigitalObject ret = store.getDoByID(digitalObject.id);
            if (ret != null)
                return replyStringWithStatus(request,
                        "Failed: the metadata of this DO is already existed.", DoipResponseCode.DoAlreadyExist);
            logger.debug("Message body length: " + request.body.getLength());
            logger.info("create DO identifier : " + digitalObject.id);
            // Storage happens before indexing; if the indexer throws, the object stays stored and
            // the client receives the MoreThanOneErrors reply.
            store.storeDo(digitalObject);
            indexer.indexDigitalObject(digitalObject);
            // Element data is excluded only after the store and indexer calls, so they receive the
            // object as sent; the reply is built from the stripped object.
            if (digitalObject.elements != null)
                for (Element e : digitalObject.elements)
                    e.excludeData();
            return replyDO(request, digitalObject);
        } catch (Exception e) {
            e.printStackTrace();
            return replyStringWithStatus(request, "Server Exception: " + e.getMessage(),
                    DoipResponseCode.MoreThanOneErrors);
        }
    }

    /**
     * Update targets the id in the header, which must equal the id inside the body, and it only
     * replaces an object that already exists in the store.
     */
    @Override
    public DoipMessage handleUpdate(DoipMessage request) {
        try {
            DigitalObject digitalObject = request.body.getDataAsDigitalObject();
            if (!request.header.parameters.id.equals(digitalObject.id))
                return replyStringWithStatus(request,
                        "Invalid request: different identifiers in DO and message header.", DoipResponseCode.Invalid);
            DigitalObject ret = store.getDoByID(digitalObject.id);
            if (ret == null)
                return replyStringWithStatus(request, "Failed: DO is not existed.", DoipResponseCode.DoNotFound);
            store.updateDo(digitalObject);
            // The old index entry is deleted first so the object is then indexed as a fresh
            // document; neither indexer return value is checked here.
            indexer.deleteDigitalObject(digitalObject.id);
            indexer.indexDigitalObject(digitalObject);
            if (digitalObject.elements != null)
                for (Element e : digitalObject.elements)
                    e.excludeData();
            return replyDO(request, digitalObject);
        } catch (Exception e) {
            e.printStackTrace();
            return replyStringWithStatus(request, "Server Exception: " + e.getMessage(),
                    DoipResponseCode.MoreThanOneErrors);
        }
    }

    /**
     * Delete needs only the header id. The object must exist in the store; it is then removed from
     * the store and the index, and an empty reply is returned.
     */
    @Override
    public DoipMessage handleDelete(DoipMessage request) {
        try {
            DigitalObject ret = store.getDoByID(request.header.parameters.id);
            if (ret == null)
                return replyStringWithStatus(request, "Failed: DO is not existed.", DoipResponseCode.DoNotFound);
            store.deleteDoByID(request.header.parameters.id);
            indexer.deleteDigitalObject(request.header.parameters.id);
            return replyNull(request);
        } catch (Exception e) {
            e.printStackTrace();
            return replyStringWithStatus(request, "Server Exception: " + e.getMessage(),
                    DoipResponseCode.MoreThanOneErrors);
        }
    }

    /**
     * An "element" attribute selects one element by id and replies with its raw data decoded as a
     * String in the platform default charset, or an empty string when it has no data. An unknown
     * element id gives DoNotFound.
     */
    @Override
    public DoipMessage handleRetrieve(DoipMessage request) {
        try {
            DigitalObject ret = store.getDoByID(request.header.parameters.id);
            if (ret == null)
                return replyStringWithStatus(request, "Failed: DO is not existed.", DoipResponseCode.DoNotFound);

            if (request.header.parameters.attributes != null && request.header.parameters.attributes.has("element")) {
                if (ret.elements != null) for (Element e : ret.elements) {
                    if (e.id.equals(request.header.parameters.attributes.get("element").getAsString()))
                        return replyString(request, e.getData() == null ? "" : new String(e.getData()));
                }
                return replyStringWithStatus(request,
                        "element not found: " + request.header.parameters.attributes.get("element"),
                        DoipResponseCode.DoNotFound);
            }
            // Without an "includeElementData" attribute, element data is excluded before replying;
            // only the presence of the attribute matters, not its value.
            if (request.header.parameters.attributes == null
                    || !request.header.parameters.attributes.has("includeElementData")) {
                logger.debug("clean element data");
                if (ret.elements != null) for (Element e : ret.elements)
                    e.excludeData();
            }
            return replyDO(request, ret);
        } catch (Exception e) {
            e.printStackTrace();
            return replyStringWithStatus(request, "Server Exception: " + e.getMessage(),
                    DoipResponseCode.MoreThanOneErrors);
        }
    }

    /**
     * Operations with no dedicated handler are answered with Declined.
     */
    @Override
    public DoipMessage handleUnknown(DoipMessage request) {
        return replyStringWithStatus(request, "Unsupported Operation!", DoipResponseCode.Declined);
    }

    /**
     * Builds a SearchParameter from the request attributes and returns the indexer's SearchResult
     * as Gson JSON text.
     */
    @Override
    public DoipMessage handleSearch(DoipMessage request) {
        // A request without attributes is rejected up front; this check is outside the try block,
        // and so is the parameter building below.
        if (request.header.parameters.attributes == null) {
            logger.info("invalid search request: attributes not found");
            return replyStringWithStatus(request, "invalid search request: attributes not found.",
                    DoipResponseCode.Invalid);
        }
        // query is read without a has check. pageNum and pageSize default to 0, which
        // DoIndexerESImpl treats as the first page with up to 500 hits. sortFields defaults to an
        // empty string, and type defaults to null, which asks for full sources rather than ids.
        SearchParameter sp = new SearchParameter(request.header.parameters.attributes.get("query").getAsString(),
                request.header.parameters.attributes.has("pageNum")
                        ? request.header.parameters.attributes.get("pageNum").getAsInt()
                        : 0,
                request.header.parameters.attributes.has("pageSize")
                        ? request.header.parameters.attributes.get("pageSize").getAsInt()
                        : 0,
                request.header.parameters.attributes.has("sortFields")
                        ? request.header.parameters.attributes.get("sortFields").getAsString()
                        : "",
                request.header.parameters.attributes.has("type")
                        ? request.header.parameters.attributes.get("type").getAsString()
                        : null);
        try {
            SearchResult sr = indexer.search(sp);
            return replyString(request, DoipGson.getDoipGson().toJson(sr));
        } catch (IOException e) {
            e.printStackTrace();
            return replyStringWithStatus(request, "Server Exception: " + e.getMessage(),
                    DoipResponseCode.MoreThanOneErrors);
        }
    }
}
