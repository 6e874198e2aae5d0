/*
 * Serves DOIP requests for a repository that keeps digital objects in a DoStorage and has no
 * search index. Create can mint an identifier for an object sent without one, by registering a
 * handle record through the global IRP client before storing the object. Update, delete and
 * retrieve work on the object named by the header id and reply DoNotFound when the store has none.
 * Failures inside each handler's try block are answered with a MoreThanOneErrors reply carrying
 * the exception message.
 */
package org.syrorio.doip.implementation;

import org.apache.log4j.Logger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.Element;
import org.syrorio.doip.core.model.handleRecord.DoHandleRecord;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.endpoint.doipServer.RepositoryHandlerBase;
import org.syrorio.doip.endpoint.irpClient.GlobalIrpClient;
import org.syrorio.doip.endpoint.irpClient.IrpClient;

public class SimpleRepositoryHandler extends RepositoryHandlerBase {
    Logger logger = Logger.getLogger(SimpleRepositoryHandler.class);
    DoStorage store;

    public SimpleRepositoryHandler(DoipServiceInfo info, DoStorage store) {
        super(info);
        this.serviceInfo = info;
        this.store = store;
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
     * Unlike the registry, create accepts any DO type: it checks the target id, assigns an id if
     * needed, rejects duplicates and then stores the object.
     */
    @Override
    public DoipMessage handleCreate(DoipMessage request) {
        try {
            DigitalObject digitalObject = request.body.getDataAsDigitalObject();
            // The target check runs before any identifier is registered, so a request addressed to
            // another service never mints a handle.
            if (!request.header.parameters.id.equals(serviceInfo.id))
                return replyStringWithStatus(request,
                        "Wrong operation targetID, should be: " + serviceInfo.id, DoipResponseCode.Invalid);
            // A null or empty id is filled by registering a DoHandleRecord built from this
            // service's owner and id; the returned identifier becomes the object's id before the
            // duplicate check.
            if (digitalObject.id == null || digitalObject.id.equals("")) {
                logger.debug("register DO for user");
                IrpClient irpClient = GlobalIrpClient.getGlobalClient();
                DoHandleRecord doHR = new DoHandleRecord(serviceInfo.owner, serviceInfo.id);
                digitalObject.id = irpClient.register(doHR);
            }

            // The duplicate check covers ids the client supplied as well as freshly registered
            // ones.
            DigitalObject ret = store.getDoByID(digitalObject.id);
            if (ret != null)
                return replyStringWithStatus(request,
                        "Failed: the data of this DO is already existed.", DoipResponseCode.DoAlreadyExist);
            logger.debug("Message body length: " + request.body.getLength());
            logger.info("create DO identifier : " + digitalObject.id);
            store.storeDo(digitalObject);
            // Element data is excluded only after storing, so the store receives the elements with
            // their data and the reply is built from the stripped object.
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
     * Header and body ids must match and the object must already exist; updateDo then replaces it,
     * and no identifier is registered.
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

    @Override
    public DoipMessage handleDelete(DoipMessage request) {
        try {
            DigitalObject ret = store.getDoByID(request.header.parameters.id);
            if (ret == null)
                return replyStringWithStatus(request, "Failed: DO is not existed.", DoipResponseCode.DoNotFound);
            store.deleteDoByID(request.header.parameters.id);
            return replyNull(request);
        } catch (Exception e) {
            e.printStackTrace();
            return replyStringWithStatus(request, "Server Exception: " + e.getMessage(),
                    DoipResponseCode.MoreThanOneErrors);
        }
    }

    /**
     * An "element" attribute returns that element's data as a string, or DoNotFound if no element
     * has that id. Otherwise element data is excluded unless "includeElementData" is present.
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
}
