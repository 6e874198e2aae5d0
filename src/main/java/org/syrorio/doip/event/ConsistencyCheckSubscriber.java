/*
 * Abstract subscriber that accepts only plain data deliveries. receiveData passes each message to
 * the onReceiveData hook and turns the outcome into a DOIP response. Hash-based deliveries are
 * rejected, and configuration pushes are ignored.
 */
package org.syrorio.doip.event;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.event.Subscriber;

public abstract class ConsistencyCheckSubscriber implements Subscriber {
  PersistencePublisher publisher;
  KVStore uncommitedMessage;
  KVStore topicList;

  public ConsistencyCheckSubscriber(KVStore topicList, KVStore messageStorage,
      PersistencePublisher publisher) {
    this.topicList = topicList;
    this.uncommitedMessage = messageStorage;
    this.publisher = publisher;
  }

  @Override
  public DoipMessage receiveData(String topicId, String publishId, DoipMessage request) {
    try {
      onReceiveData(topicId, publishId, request);
      DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
      // On success the response body repeats the request body's encoded bytes, so the caller gets
      // back what it sent.
      builder.createResponse(DoipResponseCode.Success, request).setBody(request.body.getEncodedData());
      return builder.create();
    } catch (Exception e) {
      // The stack trace is written into memory rather than printed, so it can be returned to the
      // sender as the body of the UnKnownError response.
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      e.printStackTrace(new PrintStream(bo));
      DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
      builder.createResponse(DoipResponseCode.UnKnownError, request);
      builder.setBody(bo.toByteArray());
      return builder.create();
    }
  }

  @Override
  public DoipMessage receiveHash(String topicId, String subscriberId, DoipMessage data) {
    // Hash-only and hash-with-data deliveries both throw IllegalStateException, so publishers
    // feeding this subscriber must send plain data.
    throw new IllegalStateException("unsupported message type");
  }

  @Override
  public DoipMessage receiveDataAndHash(String topicId, String subscriberId, DoipMessage data) {
    throw new IllegalStateException("unsupported message type");
  }

  @Override
  public void receiveMerkelConfiguration(String topicId, JsonObject configuration,
      DoipMessage request) {}

}
