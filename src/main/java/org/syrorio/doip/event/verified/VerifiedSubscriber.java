/*
 * Subscriber side of verified publishing: receiveDataAndHash takes each incoming event's order,
 * hash and content and hands them to a per-topic VerifiedEventQueue, which checks the hash,
 * restores order and calls back commit, which passes the event to onReceiveData. Queues are
 * created on a topic's first event and kept in a map, each with its own consumer thread. Plain
 * data and hash-only messages are rejected with IllegalStateException.
 */
package org.syrorio.doip.event.verified;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.syrorio.doip.RocksDBUtil;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.event.Subscriber;

public abstract class VerifiedSubscriber implements Subscriber, Commiter {
  private static final Gson GSON = new Gson();
  /**
   * Keyed by topic only: the publisher id of the first event on a topic fixes which publisher that
   * queue asks for resends.
   */
  private Map<String, VerifiedEventQueue> topicIdToQueue = new HashMap<>();
  private final RocksDBUtil storageManager;
  /**
   * Package-visible because VerifiedEventQueue sends its resend requests through this client.
   */
  AuditDoaClient client;
  private String subscriberId;

  public VerifiedSubscriber(
      RocksDBUtil storageManager, AuditDoaClient client, String subscriberId) {
    this.storageManager = storageManager;
    this.client = client;
    this.subscriberId = subscriberId;
  }

  /**
   * Synchronized so the HashMap in getOrCreateQueue is touched by one thread at a time; the append
   * also runs under this lock.
   */
  private synchronized void savePublishedEvents(
      String topicId, String publisherId, int order, String hash, String content) {
    VerifiedEventQueue queue = getOrCreateQueue(topicId, publisherId);
    queue.appendEvent(order, hash, content);
  }

  private VerifiedEventQueue getOrCreateQueue(String topicId, String publisherId) {
    if (!topicIdToQueue.containsKey(topicId))
      topicIdToQueue.put(topicId, new VerifiedEventQueue(topicId, publisherId, this));
    return topicIdToQueue.get(topicId);
  }

  /**
   * Absent, empty or unparseable values give defaultValue.
   */
  private JsonElement getAsJson(String key, JsonElement defaultValue) {
    String content = storageManager.get(key);
    try {
      if (null == content || content.isEmpty()) return defaultValue;
      return JsonParser.parseString(content);
    } catch (Exception e) {
      e.printStackTrace();
      return defaultValue;
    }
  }

  @Override
  public DoipMessage receiveData(String topicId, String publishId, DoipMessage request) {
    throw new IllegalStateException("unsupported data message, missing hash value");
  }

  @Override
  public DoipMessage receiveHash(String topicId, String subscriberId, DoipMessage data) {
    throw new IllegalStateException("unsupported message type");
  }

  @Override
  public DoipMessage receiveDataAndHash(String topicId, String publisherId, DoipMessage request) {
    try {
      // A missing order or hash attribute throws here and leads to the UnKnownError reply below.
      int order = request.header.parameters.attributes.get("order").getAsInt();
      String hash = request.header.parameters.attributes.get("hash").getAsString();
      String content = request.body.getDataAsJsonString();
      // Success follows whether the event was committed, parked or sent back for resend; the reply
      // confirms only that it was received.
      savePublishedEvents(topicId, publisherId, order, hash, content);
      DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
      builder
          .createResponse(DoipResponseCode.Success, request)
          .setBody(request.body.getEncodedData());
      return builder.create();
    } catch (Exception e) {
      // The stack trace text becomes the reply body.
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      e.printStackTrace(new PrintStream(bo));
      DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
      builder.createResponse(DoipResponseCode.UnKnownError, request);
      builder.setBody(bo.toByteArray());
      return builder.create();
    }
  }

  @Override
  public void receiveMerkelConfiguration(
      String topicId, JsonObject configuration, DoipMessage request) {}

  @Override
  public void commit(String topicId, String publishId, DoipMessage commitedMessage) {
    onReceiveData(topicId, publishId, commitedMessage);
  }

  public String getId() {
    return subscriberId;
  }
}
