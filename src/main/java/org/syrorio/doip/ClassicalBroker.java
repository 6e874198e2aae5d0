/*
 * An event broker that keeps its state in a key-value store opened through RocksDBUtil. Under a
 * topicId it stores a JSON array of subscriber IDs; under topicId plus ":pub" it stores a JSON
 * array of event hashes; and under each hash it stores the published message as Gson JSON. publish
 * saves the event, notifies the subscribers on a new thread and replies at once, echoing the body.
 * subscribe updates the subscriber list and, when subscribing, returns the stored hashes and can
 * replay the stored events to the subscriber. The two methods that write lists are synchronized on
 * the broker.
 */
package org.syrorio.doip;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.event.EventBroker;
import org.syrorio.irp.crypto.Base64JavaUtilsImpl;
import org.zz.gmhelper.SM3Util;

public class ClassicalBroker implements EventBroker {
  private final static Gson GSON = new Gson();
  RocksDBUtil storageManager;
  AuditDoaClient client;

  public ClassicalBroker(String path, AuditDoaClient client) {
    // TODO 是否是TTL的？
    storageManager = RocksDBUtil.loadDB(path, false);
    this.client = client;
  }

  @Override
  public DoipMessage publish(DoipMessage request) {
    try {
      // A missing topicId throws here and is answered by the catch below as UnKnownError.
      String topicId =
          request.header.parameters.attributes.get("topicId").getAsString();
      // 保存事件到数据库
      savePublishedEvents(request, topicId);
      // 获取事件监听者
      JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
      // The response does not wait for delivery, and send failures on this thread are never
      // reported to the publisher.
      new Thread(
          () -> {
            Set<String> sent = new HashSet<>();
            // 通知事件监听者
            subscribers.forEach(
                je -> {
                  String id = je.getAsString();
                  // A connection is looked up for every listed ID, but the sent set lets each ID
                  // receive the event only once.
                  AuditDoipClient client = getOrCreateConnection(id);
                  if (!sent.contains(id)) {
                    sent.add(id);
                    client.sendMessage(request, null);
                  }
                });
          })
          .start();
      DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
      // A successful publish echoes the request body back.
      builder.createResponse(DoipResponseCode.Success, request).setBody(request.body.getEncodedData());
      return builder.create();
    } catch (Exception e) {
      // The stack trace text becomes the body of the error response.
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      e.printStackTrace(new PrintStream(bo));
      DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
      builder.createResponse(DoipResponseCode.UnKnownError, request);
      builder.setBody(bo.toByteArray());
      return builder.create();
    }
  }

  @Override
  public DoipMessage subscribe(DoipMessage request) {
    // There is no catch here: a missing topicId or subscriberId throws out of subscribe.
    String topicId =
        request.header.parameters.attributes.get("topicId").getAsString();
    String subscriberId =
        request.header.parameters.attributes.get("subscriberId").getAsString();
    // When the subscribe attribute is absent or false, the request unsubscribes.
    boolean isSubscribe =
        request.header.parameters.attributes.has("subscribe")
            && request
                .header
                .parameters
                .attributes
                .get("subscribe")
                .getAsBoolean();
    boolean isReplay = request.header.parameters.attributes.has("replay")
            && request
            .header
            .parameters
            .attributes
            .get("replay")
            .getAsBoolean();
    addOrRemoveSubscribers(topicId, subscriberId, isSubscribe);

    byte[] body = null;
    // 订阅时返回已发布的事件列表，并按需进行事件重放
    if (isSubscribe) {
      // 获取保存的事件，重新发送
      JsonArray publishedEvents = getAsJson(this.getEventListKey(topicId),
                  new JsonArray())
              .getAsJsonArray();
      if (isReplay) {
        // Replays the stored events in publish order. The first failure stops the remaining sends
        // without notice.
        new Thread(
                () -> {
                  AuditDoipClient client = getOrCreateConnection(subscriberId);
                try {
                  publishedEvents.forEach(
                      (jsonElement) -> {
                        String eventId = jsonElement.getAsString();
                        DoipMessage message = GSON.fromJson(storageManager.get(eventId),
                            DoipMessage.class);
                        client.sendMessage(message, null);
                      });
                } catch (Exception ignore) {
                }
            })
            .start();
      }
      // The body is the JSON array of event hashes; when unsubscribing it stays null.
      body = publishedEvents.toString().getBytes(StandardCharsets.UTF_8);
    }
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createResponse(DoipResponseCode.Success, request).setBody(body);
    return builder.create();
  }

  /**
   * 增加或减少事件监听者
   *
   * @param topicId      事件类型
   * @param subscriberId 事件监听者DOID
   * @param isAdded      true表示增加监听者，false表示去掉监听者
   */
  private synchronized void addOrRemoveSubscribers(String topicId, String subscriberId,
      boolean isAdded) {
    // The list is read, changed and written back, and the lock keeps concurrent changes from
    // overwriting each other. The store is written only when the list actually changes.
    JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
    JsonPrimitive sid = new JsonPrimitive(subscriberId);
    if (isAdded) {
      if (!subscribers.contains(sid)) {
        subscribers.add(sid);
        storageManager.put(topicId, subscribers.toString());
      }
    } else {
      if (subscribers.contains(sid)) {
        subscribers.remove(sid);
        storageManager.put(topicId, subscribers.toString());
      }
    }
  }

  /**
   * 保存事件
   *
   * @param doipMessage 事件消息
   * @param topicId     事件类型
   */
  private synchronized void savePublishedEvents(DoipMessage doipMessage, String topicId) {
    String key = this.getEventListKey(topicId);
    String eventContent = GSON.toJson(doipMessage);
    // The key is the Base64 form of the SM3 hash of the event JSON. Publishing identical content
    // twice stores one entry but appends its hash to the list twice.
    String hash = (new Base64JavaUtilsImpl()).encodeToString(SM3Util.hash(eventContent.getBytes(StandardCharsets.UTF_8)));
    storageManager.put(hash, eventContent);
    JsonArray eventList = getAsJson(key, new JsonArray()).getAsJsonArray();
    eventList.add(hash);
    storageManager.put(key, eventList.toString());
  }

  /**
   * A missing, empty or unparsable value yields defaultValue, so an unknown topic reads as an
   * empty list.
   */
  private JsonElement getAsJson(String key, JsonElement defaultValue) {
    String content = storageManager.get(key);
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

  /**
   * 已发布事件列表的存储key
   *
   * @param topicId 事件类型
   * @return 事件列表key
   */
  private String getEventListKey(String topicId) {
    // Topic t1 keeps its event list under t1:pub, apart from its subscriber list under t1.
    return topicId + ":pub";
  }

  /**
   * 建立与事件监听者的连接
   */
  private AuditDoipClient getOrCreateConnection(String subscriberId) {
    // Maps a subscriber ID to a client for its repository through the audit DOA client.
    return client.convertDoidToRepo(subscriberId);
  }
}
