/*
 * Base for subscribers that act only on plain data events. receiveData runs the subclass's
 * onReceiveData and turns its outcome into a reply, while the hash-bearing kinds throw and the
 * Merkle configuration is ignored.
 */
package org.syrorio.doip.event;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.syrorio.doip.RocksDBUtil;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.event.Subscriber;

/**
 * Takes plain data events: receiveData hands them to onReceiveData and echoes the body with
 * Success. Events with hashes are not taken.
 */
public abstract class NaiveSubscriber implements Subscriber {
  /**
   * Both fields stay null when the no-argument constructor is used.
   */
  RocksDBUtil storageManager;
  AuditDoaClient client;

  public NaiveSubscriber() {
  }

  public NaiveSubscriber(RocksDBUtil storageManager, AuditDoaClient client) {
    this.storageManager = storageManager;
    this.client = client;
  }

  @Override
  public DoipMessage receiveData(String topicId, String publisherId, DoipMessage request) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    try {
      onReceiveData(topicId, publisherId, request);
      // On success the reply body is the request body's encoded bytes, unchanged.
      return builder.createResponse(DoipResponseCode.Success, request)
          .setBody(request.body.getEncodedData()).create();
    } catch (Exception e) {
      // Any Exception becomes an UnKnownError reply whose body is the printed stack trace, so the
      // publisher sees the cause.
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      e.printStackTrace(new PrintStream(bo));
      return builder.createResponse(DoipResponseCode.UnKnownError, request)
          .setBody(bo.toByteArray()).create();
    }
  }

  @Override
  public DoipMessage receiveHash(String topicId, String publisherId, DoipMessage request) {
    // Throws instead of returning a reply, so the caller must handle the exception.
    throw new IllegalStateException("unsupported message type");
  }

  @Override
  public DoipMessage receiveDataAndHash(String topicId, String publisherId, DoipMessage request) {
    throw new IllegalStateException("unsupported message type");
  }

  /**
   * Left empty, so a configuration changes nothing here.
   */
  @Override
  public void receiveMerkelConfiguration(String topicId, JsonObject configuration,
      DoipMessage request) {
  }
}
