/*
 * An event broker that keeps only subscriber lists in a key-value store opened through
 * RocksDBUtil, each a JSON array of subscriber IDs stored under its topicId. publish sends the
 * request to each distinct subscriber on the calling thread before answering with an empty Success
 * response. subscribe adds or removes one subscriber, and no events are stored or replayed.
 */
package org.syrorio.doip;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.Set;

import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.event.EventBroker;

public class NaiveBroker implements EventBroker {

  RocksDBUtil storage;
  AuditDoaClient doaClient;

  public NaiveBroker(String path, AuditDoaClient client) {
    this.storage = RocksDBUtil.loadDB(path, false);
    this.doaClient = client;
  }

  /**
   * A missing, empty or unparsable value yields defaultValue, so an unknown topic has no
   * subscribers.
   */
  private JsonElement getAsJson(String key, JsonElement defaultValue) {

    String content = this.storage.get(key);
    try {
      if (null == content || content.isEmpty()) {
        return defaultValue;
      }
      return JsonParser.parseString(content);
    } catch (Exception e) {
      e.printStackTrace();
      return defaultValue;
    }
  }

  @Override
  public DoipMessage publish(DoipMessage request) {
    // A missing topicId throws out of publish, because nothing here catches it.
    String topicId =
        request.header.parameters.attributes.get("topicId").getAsString();
    JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
    Set<String> sent = new HashSet<>();
    // Sends run in turn on this thread, so a slow subscriber delays the reply. An exception from a
    // send also leaves publish without a response.
    subscribers.forEach(
        je -> {
          String id = je.getAsString();
          AuditDoipClient client = getOrCreateConnection(id);
          // An ID listed twice still receives the event once.
          if (!sent.contains(id)) {
            sent.add(id);
            client.sendMessage(request, null);
          }
        });
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createResponse(DoipResponseCode.Success, request);
    return builder.create();
  }

  /**
   * 建立与事件监听者的连接
   */
  private AuditDoipClient getOrCreateConnection(String subscriberId) {
    return doaClient.convertDoidToRepo(subscriberId);
  }

  @Override
  public DoipMessage subscribe(DoipMessage request) {
    String topicId =
        request.header.parameters.attributes.get("topicId").getAsString();
    String subscriberId =
        request.header.parameters.attributes.get("subscriberId").getAsString();
    // When the subscribe attribute is absent or false, the subscriber is removed.
    boolean isSubscribe =
        request.header.parameters.attributes.has("subscribe")
            && request
                .header
                .parameters
                .attributes
                .get("subscribe")
                .getAsBoolean();

    addOrRemoveSubscribers(topicId, subscriberId, isSubscribe);

    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createResponse(DoipResponseCode.Success, request);
    return builder.create();
  }

  /**
   * 增加或减少事件监听者
   *
   * @param topicId 事件类型
   * @param subscriberId 事件监听者DOID
   * @param isAdded true表示增加监听者，false表示去掉监听者
   */
  private synchronized void addOrRemoveSubscribers(String topicId, String subscriberId,
      boolean isAdded) {
    // The list is read, changed and written back under the lock, so concurrent subscribe requests
    // do not lose each other's changes. Unchanged lists are not rewritten.
    JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
    JsonPrimitive sid = new JsonPrimitive(subscriberId);
    if (isAdded) {
      if (!subscribers.contains(sid)) {
        subscribers.add(sid);
        this.storage.put(topicId, subscribers.toString());
      }
    } else {
      if (subscribers.contains(sid)) {
        subscribers.remove(sid);
        this.storage.put(topicId, subscribers.toString());
      }
    }
  }
}
