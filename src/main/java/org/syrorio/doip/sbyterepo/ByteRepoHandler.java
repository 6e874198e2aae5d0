/*
 * Serves DOIP requests for byte objects kept in the chunked store, which is opened on a local
 * RocksDB directory, with ids issued by an IRP client. Create registers a new id and stores the
 * request body from offset 0. Update and retrieve read offset and count attributes and work on
 * that byte range, and hello reports the stored size. Delete unregisters the id and then removes
 * its chunks. Handlers catch exceptions and reply Invalid or Declined with the exception message
 * as the body, while list-ops and onRequest always reply Invalid with a fixed failure body.
 */
package org.syrorio.doip.sbyterepo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.RocksDBUtil;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory.DoipMessageBuilder;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.server.DoipRequestHandler;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.stateinfo.StateInfoBase;

public class ByteRepoHandler implements DoipRequestHandler, RepositoryHandler {
  private static final Logger LOGGER = LogManager.getLogger(ByteRepoHandler.class);
  AuditIrpClient irpClient;
  public String repoId;
  AutoSplitByteArrayStorage storage;

  public ByteRepoHandler(AuditIrpClient irpClient, String repoId) {
    this.irpClient = irpClient;
    this.repoId = repoId;
    // The table path is relative to the process working directory.
    RocksDBUtil doTable = RocksDBUtil.loadDB("./bytesDOTable",false);
    storage = new AutoSplitByteArrayStorage(doTable);
  }

  @Override
  public DoipMessage onRequest(ChannelHandlerContext ctx, DoipMessage msg) {
    return returnFailed(msg);
  }

  private DoipMessage returnFailed(DoipMessage msg) {
    DoipMessageBuilder builder = new DoipMessageBuilder();
    {
      DoipMessage result = builder.createResponse(DoipResponseCode.Invalid, msg).create();
      result.body.encodedData = "Failed!!!".getBytes(StandardCharsets.UTF_8);
      return result;
    }
  }

  @Override
  public DoipMessage handleHello(DoipMessage doipMessage) {
    DoipMessageBuilder builder = new DoipMessageBuilder();
    try {
      builder.createResponse(DoipResponseCode.Success, doipMessage);
      // The header id picks the object; size is -1 when it has no stored chunks. The value goes
      // both into the size attribute, which LargeFileDO.size reads, and into the text body.
      long size = storage.size(doipMessage.header.parameters.id);
      builder.addAttributes("size", size + "");
      builder.setBody(("Hello, size:" + size).getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      builder.createResponse(DoipResponseCode.Invalid, doipMessage);
      builder.setBody(("exception " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
      e.printStackTrace();
    }
    return builder.create();
  }


  @Override
  public DoipMessage handleListOps(DoipMessage doipMessage) {
    return onRequest(null, doipMessage);
  }

  @Override
  public DoipMessage handleCreate(DoipMessage doipMessage) {
    DoipMessageBuilder builder = new DoipMessageBuilder();
    try {
      // 注册DOID
      byte[] data = doipMessage.body.encodedData;
      // The new id comes from registration, so an id in the request header is not used; the whole
      // body becomes the object's content.
      String doid = registerDOID();
      storage.updateDOBytes(doid, 0, data.length, data);
      DoipMessage ret = builder.createResponse(DoipResponseCode.Success, doipMessage).create();
      // The assigned id is returned in the header id, where LargeFileDO.create reads it.
      ret.header.parameters.id = doid;
      return ret;
    } catch (Exception e) {
      e.printStackTrace();
      DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, doipMessage).create();
      ret.body.encodedData = e.getMessage().getBytes(StandardCharsets.UTF_8);
      return ret;
    }
  }


  /**
   * Registers a record that holds this repository id and the creation time in milliseconds, and
   * returns the id the IRP client issues.
   */
  public String registerDOID() throws IrpClientException {
    // TODO replace with Proxy
    StateInfoBase base = new StateInfoBase();
    base.handleValues = new JsonObject();
    base.handleValues.addProperty("repoId", repoId);
    base.handleValues.addProperty("createTime", System.currentTimeMillis());
    return irpClient.register(base);
  }



  @Override
  public DoipMessage handleUpdate(DoipMessage doipMessage) {
    DoipMessageBuilder builder = new DoipMessageBuilder();
    try {
      String doid = doipMessage.header.parameters.id;
      // Both offset and count are required; a missing attribute makes get return null, the call
      // throws, and the reply is Invalid.
      long offset = doipMessage.header.parameters.attributes.get("offset").getAsLong();
      if (offset < 0)
        throw new IllegalArgumentException("offset should >=0");
      int count = doipMessage.header.parameters.attributes.get("count").getAsInt();
      if (count <= 0)
        throw new IllegalArgumentException("count should >0");
      // count is clipped to the body length, so updatedSize is the number of bytes actually
      // written; count 2000 with a 1500-byte body writes 1500.
      if (doipMessage.body.encodedData.length < count)
        count = doipMessage.body.encodedData.length;
      if (!storage.has(doid))
        throw new IllegalArgumentException("no such do");
      // An offset equal to the size appends; a larger one is refused, so updates through this
      // handler leave no gap.
      if (offset > storage.size(doid))
        throw new IllegalArgumentException("offset should <= size");
      storage.updateDOBytes(doid, offset, count, doipMessage.body.encodedData);
      builder.createResponse(DoipResponseCode.Success, doipMessage);
      builder.addAttributes("updatedSize",count);
      return builder.create();
    } catch (Exception e) {
      e.printStackTrace();
      DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, doipMessage).create();
      ret.body.encodedData = e.getMessage().getBytes(StandardCharsets.UTF_8);
      return ret;
    }
  }

  @Override
  public DoipMessage handleDelete(DoipMessage doipMessage) {
    DoipMessageBuilder builder = new DoipMessageBuilder();
    try {
      String doid = doipMessage.header.parameters.id;
      // The id is unregistered before the chunks are removed; if unregistering throws, the data
      // stays and the reply is Declined.
      irpClient.unRegister(doid);
      storage.delete(doid);
      builder.createResponse(DoipResponseCode.Success, doipMessage);
      builder.setBody("success".getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      e.printStackTrace();
      builder.createResponse(DoipResponseCode.Declined, doipMessage);
      builder.setBody(e.getMessage().getBytes(StandardCharsets.UTF_8));
    }
    return builder.create();
  }

  /**
   * Returns the attribute, or defaultValue when it is absent or the lookup throws, for example
   * when attr is null.
   */
  private JsonElement getPropWithDefault(JsonObject attr, String key,
      JsonElement defaultValue) {
    try {
      JsonElement value = attr.get(key);
      if (value != null)
        return value;
    } catch (Exception e) {
      // fall back to the default value
    }
    return defaultValue;
  }

  @Override
  public DoipMessage handleRetrieve(DoipMessage doipMessage) {
    DoipMessageBuilder builder = new DoipMessageBuilder();
    try {
      long offset = getPropWithDefault(doipMessage.header.parameters.attributes, "offset",
          new JsonPrimitive(0L)).getAsLong();
      if (offset < 0)
        throw new IllegalArgumentException("offset should >=0");
      // Without a count attribute the object's whole size is used, so a missing object gives count
      // -1, which is refused below.
      int count = getPropWithDefault(doipMessage.header.parameters.attributes, "count",
          new JsonPrimitive(storage.size(doipMessage.header.parameters.id))).getAsInt();
      // count must lie in 1..1048576, one chunk's worth, so larger objects are read in pieces, as
      // retrieveToOutputStreamSync does.
      if (count <= 0)
        throw new IllegalArgumentException("count should >0");
      // TODO use another index to mark where data begins and valid size to avoid max int
      if (count > 1024 * 1024L)
        throw new IllegalArgumentException("count should <=1024*1024");
      // The body may be shorter than count when the range runs past the stored end.
      byte[] data =
          storage.readDOBytes(doipMessage.header.parameters.id, offset, count);
      builder.createResponse(DoipResponseCode.Success, doipMessage);
      builder.setBody(data);
      return builder.create();
    } catch (Exception e) {
      e.printStackTrace();
      builder.createResponse(DoipResponseCode.Declined, doipMessage);
      builder.setBody(e.getMessage().getBytes(StandardCharsets.UTF_8));
      return builder.create();
    }
  }
}
