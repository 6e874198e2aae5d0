/*
 * Client-side handle for a large byte object on a repository that speaks the protocol served by
 * ByteRepoHandler, moving data in one-mebibyte pieces through blocking AuditDoipClient calls.
 * Unless the handle is built with a known id, create runs first: it sends a Create request and
 * adopts the id the server returns, which later requests address. Upload sends one Update per
 * stream read at the running offset. Download asks for the size through Hello, then issues
 * Retrieve requests of at most one piece until that many bytes are written.
 */
package org.syrorio.doip.sbyterepo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory.DoipMessageBuilder;
import org.syrorio.doip.codec.operations.BasicOperations;

public class LargeFileDO extends DigitalObject {
  static Logger LOGGER = LogManager.getLogger(LargeFileDO.class);
  static DoipMessageFactory factory = new DoipMessageFactory();
  static final int buffSize = 1024 * 1024;

  public LargeFileDO(String id) {
    super(id, DoType.DO);
  }

  public String create(AuditDoipClient client) {
    DoipMessageBuilder builder = new DoipMessageBuilder();
    builder.createRequest(id, BasicOperations.Create.getName());
    // The server stores this body as the object's initial content.
    builder.setBody("stub".getBytes(StandardCharsets.UTF_8));
    DoipMessage result = client.sendMessageSync(builder.create());
    // Later requests are addressed with this id.
    this.id = result.header.parameters.id;
    return result.header.parameters.id;
  }

  public void updateFromInputStreamSync(AuditDoipClient client, InputStream inputStream)
      throws IOException {
    long writePos = 0;
    byte[] buff = new byte[buffSize];
    int len;
    // read may return fewer bytes than the buffer holds; each piece is sent at the running
    // writePos, so offsets stay contiguous and the server's offset <= size check holds.
    while ((len = inputStream.read(buff)) > 0) {
      update(client, buff, writePos, len);
      LOGGER.info("update:" + writePos);
      writePos += len;
    }
  }

  public int update(AuditDoipClient client, byte[] buff, long offset, int count) {
    if (buff.length < count)
      throw new IllegalArgumentException("insuccficient buff size");
    // Only the first count bytes are copied, so the body length matches the count attribute.
    byte[] sendBuff = new byte[count];
    client.setTimeout(10000L);
    System.arraycopy(buff, 0, sendBuff, 0, count);
    DoipMessageBuilder builder = new DoipMessageBuilder();
    builder.createRequest(id, BasicOperations.Update.getName());
    builder.addAttributes("offset", offset + "");
    builder.addAttributes("count", count + "");
    builder.setBody(sendBuff);
    DoipMessage result = client.sendMessageSync(builder.create());
    // The server's updatedSize can be below count when the body it received was shorter.
    return result.header.parameters.attributes.get("updatedSize").getAsInt();
  }

  public byte[] retrieve(AuditDoipClient client, long offset, int count) {
    DoipMessageBuilder builder = new DoipMessageBuilder();
    builder.createRequest(id, BasicOperations.Retrieve.getName());
    builder.addAttributes("offset", offset + "");
    builder.addAttributes("count", count + "");
    DoipMessage result = client.sendMessageSync(builder.create());
    return result.body.encodedData;
  }

  public long size(AuditDoipClient client) {
    try {
      DoipMessageBuilder builder = new DoipMessageBuilder();
      builder.createRequest(id, BasicOperations.Hello.getName());
      DoipMessage msg = client.sendMessageSync(builder.create());
      // Returns -1 on any failure, and the server also reports -1 for an object with no data.
      return msg.header.parameters.attributes.get("size").getAsLong();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  public void retrieveToOutputStreamSync(AuditDoipClient client, OutputStream outputStream)
      throws IOException {
    long size = size(client), write = 0;
    if (size < 0)
      throw new IOException("no size for " + id);
    for (long i = 0; i < size;) {
      int len = buffSize;
      // The last request asks only for what remains; size 2500000 gives requests of 1048576,
      // 1048576 and 402848 bytes.
      if (i + buffSize >= size)
        len = (int) (size - i);

      byte[] retrieved = retrieve(client, i, len);
      outputStream.write(retrieved);
      write += retrieved.length;
      i += len;
      // With assertions enabled, this checks that each reply returned the full requested length.
      assert write == i;
    }
  }
}
