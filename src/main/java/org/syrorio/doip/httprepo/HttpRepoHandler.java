/*
 * Serves a DOIP repository in which each digital object stands for an HTTP endpoint. Create and
 * update normalise the url, method and headers attributes and store them as JSON in a RocksDB
 * table. Create first registers an identifier through the IRP client and stores the record under
 * it. Retrieve loads that record, adds the caller's headers and query, performs the HTTP call, and
 * returns status, headers, body and error body as a digital object. Delete unregisters the
 * identifier and removes the record; errors come back as Invalid or Declined responses whose body
 * is the exception message.
 */
package org.syrorio.doip.httprepo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.netty.channel.ChannelHandlerContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.RocksDBUtil;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.digitalObject.Element;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.server.DoipRequestHandler;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.irplib.exception.IrpServerException;
import org.syrorio.irp.stateinfo.StateInfoBase;

public class HttpRepoHandler implements DoipRequestHandler, RepositoryHandler {

    private final static Logger LOGGER = LogManager.getLogger(HttpRepoHandler.class);
    /**
     * Issues the identifiers used as keys of doTable; create registers with it and delete
     * unregisters.
     */
    AuditIrpClient irpClient;
    public String repoId;
    /**
     * Maps each identifier to the JSON string produced by prettyAttr, read back by handleRetrieve.
     */
    RocksDBUtil doTable;
    PoolingHttpClientConnectionManager cm;

    public HttpRepoHandler(AuditIrpClient irpClient, String repoId) {
        // The table path is relative to the process working directory, so each launch directory
        // gets its own store.
        this.doTable = RocksDBUtil.loadDB("./httpDOTable", false);
        this.irpClient = irpClient;
        this.repoId = repoId;
        // Pool limits: at most 2000 connections overall and 50 per target host and port.
        cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(2000);//连接池最大并发连接数
        cm.setDefaultMaxPerRoute(50);
    }

    @Override
    public DoipMessage onRequest(ChannelHandlerContext ctx, DoipMessage msg) {
        // Every request without a dedicated handler gets an Invalid response with a fixed failure
        // text.
        return returnFailed(msg);
    }

    private DoipMessage returnFailed(DoipMessage msg) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, msg).create();
        ret.body.encodedData = "Failed!!!".getBytes(StandardCharsets.UTF_8);
        return ret;
    }

    @Override
    public DoipMessage handleHello(DoipMessage doipMessage) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        DoipMessage ret = builder.createResponse(DoipResponseCode.Success, doipMessage).create();
        ret.body.encodedData = "Hello".getBytes(StandardCharsets.UTF_8);
        return ret;
    }

    @Override
    public DoipMessage handleListOps(DoipMessage doipMessage) {
        // List-ops has no own handling and goes through onRequest, so it answers Invalid; the null
        // context is unused there.
        return onRequest(null, doipMessage);
    }

    @Override
    public DoipMessage handleCreate(DoipMessage doipMessage) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        try {
            JsonObject attr = prettyAttr(doipMessage);
            // Registration and storage happen before the response is built, so the returned id is
            // already retrievable.
            String doid = createHttp(attr);
            DoipMessage ret = builder.createResponse(DoipResponseCode.Success, doipMessage).create();
            ret.header.parameters.id = doid;
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, doipMessage).create();
            // String.valueOf turns a null exception message into the text "null" rather than
            // throwing.
            ret.body.encodedData = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            return ret;
        }

    }

    /**
     * Mutates and returns the request's own attributes object; a missing url or method attribute
     * raises an exception that the caller turns into an Invalid response.
     */
    private JsonObject prettyAttr(DoipMessage doipMessage) throws Exception {
        JsonObject attr = doipMessage.body.getDataAsDigitalObject().attributes;
        //valid and pretty url
        String url = attr.get("url").getAsString();
        if (url.startsWith("https://") || url.startsWith("http://")) {
            //OK
        } else
            throw new IrpServerException("unsupported  uri type");
        //update
        String method = attr.get("method").getAsString().toUpperCase();
        switch (method) {
            case "GET":
            case "POST":
            case "PUT":
            case "DELETE":
            case "OPTION":
                //OK
                attr.addProperty("method", method);
                break;
            default:
                attr.addProperty("method", "GET");
        }
        // A headers value that is not a JSON object throws here, so every stored record ends up
        // with a headers object, which handleRetrieve relies on.
        JsonElement headers = getPropWithDefault(attr, "headers", new JsonObject()).getAsJsonObject();
        attr.remove("headers");
        if (headers.isJsonObject())
            attr.add("headers", headers);
        return attr;
    }

    /**
     * The catch also covers a null attr, so a request without parameter attributes falls back to
     * the default.
     */
    private JsonElement getPropWithDefault(JsonObject attr, String key, JsonElement defaultValue) {
        try {
            JsonElement value = attr.get(key);
            if (value == null)
                return defaultValue;
            return value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public String createHttp(JsonObject httpInfo) throws IrpClientException {
        StateInfoBase base = new StateInfoBase();
        base.handleValues = new JsonObject();
        base.handleValues.addProperty("repoId", repoId);
        base.handleValues.addProperty("createTime", System.currentTimeMillis());
        // The registered state records the owning repository and the creation time in
        // milliseconds.
        String ret = irpClient.register(base);
        doTable.put(ret, httpInfo.toString());
        return ret;
    }

    @Override
    public DoipMessage handleUpdate(DoipMessage doipMessage) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        try {
            JsonObject attr = prettyAttr(doipMessage);
            String doid = doipMessage.header.parameters.id;
            // Update only replaces an existing record, and it replaces every attribute rather than
            // merging into the old ones.
            if (doid == null || doTable.get(doid) == null)
                throw new IllegalArgumentException("no such do");
            doTable.put(doid, attr.toString());
            return builder.createResponse(DoipResponseCode.Success, doipMessage).create();
        } catch (Exception e) {
            e.printStackTrace();
            DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, doipMessage).create();
            ret.body.encodedData = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            return ret;
        }
    }

    @Override
    public DoipMessage handleDelete(DoipMessage doipMessage) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        try {
            String doid = doipMessage.header.parameters.id;
            // Unregistering comes first; if it throws, the stored record is kept and the response
            // is Declined.
            irpClient.unRegister(doid);
            doTable.delete(doid);
            // The builder is shared by both branches and only assembled once, after the try block.
            builder.createResponse(DoipResponseCode.Success, doipMessage);
            builder.setBody(("success").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            builder.createResponse(DoipResponseCode.Declined, doipMessage);
            builder.setBody(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
        return builder.create();
    }

    private void sendHttpRequest(URL url) {
        HttpHost target = new HttpHost("locahost", 80);
        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(cm)
                .build();

    }

    @Override
    public DoipMessage handleRetrieve(DoipMessage doipMessage) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        // Placeholder logged when a failure occurs before the target URL has been built.
        String lastUrl = "===";
        try {
            JsonObject attr = JsonParser.parseString(doTable.get(doipMessage.header.parameters.id)).getAsJsonObject();

            JsonObject headers = getPropWithDefault(doipMessage.header.parameters.attributes, "headers", new JsonObject()).getAsJsonObject();
            String query = getPropWithDefault(doipMessage.header.parameters.attributes, "query", new JsonPrimitive("")).getAsString();
            String method = attr.get("method").getAsString();
            // The record was parsed fresh from storage, so merging caller headers into it changes
            // only this request, not the stored defaults; a caller header with the same name
            // overrides the stored one.
            JsonObject defaultHeader = attr.getAsJsonObject("headers");
            for (String key : headers.keySet()) {
                defaultHeader.add(key, headers.get(key));
            }
            byte[] body = doipMessage.body.encodedData;

            String urlStr = attr.get("url").getAsString() + query;
            lastUrl = urlStr;
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            for (String key : defaultHeader.keySet()) {
                // Each header value must be a JSON primitive; an object or array value throws and
                // yields a Declined response.
                connection.setRequestProperty(key, defaultHeader.get(key).getAsString());
            }
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // The request body is sent only when the DOIP message carries a non-empty payload.
            if (body != null && body.length > 0) {
                connection.getOutputStream().write(body);
                connection.getOutputStream().flush();
            }
            JsonObject respHeader = loadHeader(connection);
            // For a status of 400 or above the normal stream is not read; for a 404 buff stays
            // empty and errBuff holds the server's response body.
            byte[] buff = connection.getResponseCode() < 400 ? loadAllBytesAndClose(connection.getInputStream()) : new byte[0];
            // When the server sent no error body the stream is null and loadAllBytesAndClose
            // returns an empty array.
            byte[] errBuff = loadAllBytesAndClose(connection.getErrorStream());
            connection.disconnect();
            //fill
            builder.createResponse(DoipResponseCode.Success, doipMessage);
            // The same status and headers also go into the response header attributes, with
            // headers as a JSON string.
            builder.addAttributes("headers", respHeader.toString());
            builder.addAttributes("responseCode", connection.getResponseCode());
            builder.addAttributes("responseMessage", connection.getResponseMessage());

            DigitalObject digitalObject = new DigitalObject(doipMessage.header.parameters.id, DoType.DO);
            // HttpDO reads the status and headers from the object's attributes
            digitalObject.addAttribute("headers", respHeader);
            digitalObject.addAttribute("responseCode", new JsonPrimitive(connection.getResponseCode()));
            digitalObject.addAttribute("responseMessage", connection.getResponseMessage());
            // Two elements share the object's id, so a reader tells them apart only by position:
            // first the normal body, then the error body.
            Element element = new Element(doipMessage.header.parameters.id, "bytes");
            element.setData(buff);
            digitalObject.addElements(element);
            Element error = new Element(doipMessage.header.parameters.id, "bytes");
            error.setData(errBuff);
            digitalObject.addElements(error);
            builder.setBody(digitalObject);
            return builder.create();
        } catch (NoRouteToHostException e) {
            LOGGER.error("----->" + lastUrl);
            builder.createResponse(DoipResponseCode.Declined, doipMessage);
            builder.setBody(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return builder.create();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("=======>" + lastUrl);
            builder.createResponse(DoipResponseCode.Declined, doipMessage);
            builder.setBody(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return builder.create();
        }
    }

    /**
     * Any read failure, including a null stream, is swallowed and the bytes gathered so far are
     * returned.
     */
    private byte[] loadAllBytesAndClose(InputStream inputStream) {
        //读取http响应内容
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            byte[] buff = new byte[1024];
            int l = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((l = inputStream.read(buff)) > 0) {
                bo.write(buff, 0, l);
            }
            inputStream.close();
        } catch (Exception e) {
        }
        return bo.toByteArray();
    }

    private JsonObject loadHeader(HttpURLConnection connection) {
        JsonObject jo = new JsonObject();
        try {
            for (String key : connection.getHeaderFields().keySet()) {
                // HttpURLConnection lists the status line under a null key, which is skipped;
                // getHeaderField returns only the last value of a repeated header.
                if (key != null) jo.addProperty(key, connection.getHeaderField(key));
            }
        } catch (Exception e) {
        }
        return jo;
    }

}
