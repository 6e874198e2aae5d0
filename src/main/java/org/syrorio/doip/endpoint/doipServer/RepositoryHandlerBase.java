/*
 * Holds the service info and offers reply helpers that subclasses call from their handle methods.
 * Each helper builds a response to the given request through DoipMessageBuilder. The status is
 * Success unless replyStringWithStatus is given another code. The body is UTF-8 text, a digital
 * object or nothing.
 */
package org.syrorio.doip.endpoint.doipServer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.endpoint.server.RepositoryHandler;

import java.nio.charset.StandardCharsets;

/** A repository handler of one service, with the replies its handleX methods build. */
public abstract class RepositoryHandlerBase implements RepositoryHandler {
    protected DoipServiceInfo serviceInfo;

    public RepositoryHandlerBase(DoipServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    protected DoipMessage replyDoipServiceInfo(DoipMessage request) {
        // serviceInfo is serialized again on each call, so changes to its fields show up in the
        // next reply.
        return replyString(request, new Gson().toJson(serviceInfo));
    }

    /** The names of the operations this handler serves, as a JSON array. */
    protected DoipMessage replyAllOperations(DoipMessage request) {
        JsonArray ops = new JsonArray();
        // The list is fixed and does not depend on which handle methods a subclass overrides; a
        // handler that declines some of them overrides the list operation itself, as
        // EventServiceHandler does.
        for (BasicOperations op : new BasicOperations[]{BasicOperations.Hello, BasicOperations.ListOps, BasicOperations.Retrieve,
                BasicOperations.Create, BasicOperations.Update, BasicOperations.Delete})
            ops.add(op.getName());
        // Any handler that is a RegistryHandler gets Search added, giving seven names instead of
        // six.
        if (this instanceof RegistryHandler) ops.add(BasicOperations.Search.getName());
        return replyString(request, ops.toString());
    }

    protected DoipMessage replyStringWithStatus(DoipMessage request, String text, DoipResponseCode code) {
        // The text becomes UTF-8 bytes; a null text throws NullPointerException here.
        return new DoipMessageFactory.DoipMessageBuilder().createResponse(code, request)
                .setBody(text.getBytes(StandardCharsets.UTF_8)).create();
    }

    protected DoipMessage replyString(DoipMessage request, String text) {
        return replyStringWithStatus(request, text, DoipResponseCode.Success);
    }

    protected DoipMessage replyDO(DoipMessage request, DigitalObject digitalObject) {
        return new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.Success, request)
                .setBody(digitalObject).create();
    }

    protected DoipMessage replyNull(DoipMessage request) {
        // A Success response with no body set, for operations whose result is only the status.
        return new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.Success, request).create();
    }
}
