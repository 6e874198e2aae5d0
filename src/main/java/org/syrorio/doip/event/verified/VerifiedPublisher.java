/*
 * Publishes events for topics and keeps them in a key-value store so that subscribers can fetch
 * any of them again. Three kinds of key are used: the topic id holds a JSON array of subscriber
 * ids, topic id + ":pub" holds the event hashes in publication order, and each hash holds its
 * event's content. An event's order is its 1-based position in that hash array, and every outgoing
 * event carries order, hash, publisher and topic so the subscriber's VerifiedEventQueue can check
 * and sequence it. Replays and range or list resends run on new threads, and the caller gets its
 * reply at once.
 */
package org.syrorio.doip.event.verified;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.syrorio.doip.RocksDBUtil;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.event.PublishMessageType;
import org.syrorio.doip.endpoint.event.Publisher;

public class VerifiedPublisher implements Publisher {
  private static final Gson GSON = new Gson();
  RocksDBUtil storageManager;
  AuditDoaClient client;
  String publisherId;

  public VerifiedPublisher(RocksDBUtil storageManager, AuditDoaClient client, String publisherId) {
    this.storageManager = storageManager;
    this.client = client;
    this.publisherId = publisherId;
  }

  /**
   * Read-modify-write of the stored subscriber array, synchronized with removeSubscribers and
   * publish so concurrent calls cannot overwrite each other's changes; an id already present is
   * not added again, so each id appears once.
   */
  private synchronized void addSubscribers(String topicId, String subscriberId) {
    JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
    JsonPrimitive sid = new JsonPrimitive(subscriberId);
    if (!subscribers.contains(sid)) {
      subscribers.add(sid);
      storageManager.put(topicId, subscribers.toString());
    }
  }

  /**
   * Writes back only when the id was present; otherwise the store is left untouched.
   */
  private synchronized void removeSubscribers(String topicId, String subscriberId) {
    JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
    JsonPrimitive sid = new JsonPrimitive(subscriberId);
    if (subscribers.contains(sid)) {
      subscribers.remove(sid);
      storageManager.put(topicId, subscribers.toString());
    }
  }

  /**
   * Returns defaultValue when the key is absent, empty or not valid JSON, so a new topic starts
   * with an empty array.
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

  /**
   * Key of the topic's hash list; the other methods build the same key inline.
   */
  private String getEventListKey(String topicId) {
    return topicId + ":pub";
  }

  private AuditDoipClient getOrCreateConnection(String subscriberId) {
    return client.convertDoidToRepo(subscriberId);
  }

  @Override
  public DoipMessage subscribe(
      String topicId, String subscriberId, boolean needReplay, DoipMessage request) {
    // With needReplay, an event published around this call can arrive both live and in the replay;
    // the subscriber's queue drops whichever copy comes second.
    addSubscribers(topicId, subscriberId);
    if (needReplay) {
      new Thread(
              () -> {
                // The replay walks the whole hash list from order 1, one synchronous send at a
                // time with a 5000 ms timeout each.
                JsonArray publishedEvents =
                    getAsJson(getEventListKey(topicId), new JsonArray()).getAsJsonArray();
                // Any exception stops the replay at that event without notice; the subscriber's
                // queue will request the gap by range when a later order arrives.
                try {
                  for (int i = 0; i < publishedEvents.size(); i++) {
                    int order = i + 1;
                    String hash = publishedEvents.get(i).getAsString();
                    // The list stores only hashes, so each event's content is looked up under its
                    // hash key.
                    String content = storageManager.get(hash);
                    DoipMessageFactory.DoipMessageBuilder builder2 =
                        new DoipMessageFactory.DoipMessageBuilder();
                    builder2.createRequest(subscriberId, BasicOperations.Publish.getName());
                    builder2.addAttributes("order", order);
                    builder2.addAttributes("hash", hash);
                    builder2.addAttributes("publisherId", publisherId);
                    builder2.addAttributes("topicId", topicId);
                    builder2.addAttributes("publishType", PublishMessageType.DataAndHash.name());
                    builder2.setBody(content.getBytes());
                    client.sendRawMessageSync(builder2.create(), 5000);
                  }
                } catch (Exception e) {
                }
              })
          .start();
    }
    // The success reply is built without waiting for the replay thread.
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createResponse(DoipResponseCode.Success, request).setBody("success".getBytes());
    return builder.create();
  }

  @Override
  public DoipMessage unsubscribe(String topicId, String subscriberId, DoipMessage request) {
    removeSubscribers(topicId, subscriberId);
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder
        .createResponse(DoipResponseCode.Success, request)
        .setBody("success".getBytes(StandardCharsets.UTF_8));
    return builder.create();
  }

  /**
   * Serves the range resend that VerifiedEventQueue requests: offset is a 0-based index into the
   * hash list and count is the number of events wanted.
   */
  @Override
  public DoipMessage sendDataInRange(
      String topicId, String subscriberId, long offset, long count, DoipMessage request) {
    new Thread(
            () -> {
              // The list is read when the thread runs, so events published after the request that
              // fall inside the range are included.
              JsonArray array = getAsJson(topicId + ":pub", new JsonArray()).getAsJsonArray();
              long size = array.size();
              // Clamps the range to the list: with 5 events, offset 3 and count 10 give start 3
              // and end 5, so orders 4 and 5 are sent; a negative offset starts at 0, and an
              // offset past the end sends nothing.
              long start = Math.min(Math.max(0L, offset), size);
              long end = start + Math.min(size - start, Math.max(0L, count));
              for (int i = (int) start; i < end; i++) {
                String hash = array.get(i).getAsString();
                int order = i + 1;
                String content = storageManager.get(hash);
                DoipMessageFactory.DoipMessageBuilder builder2 =
                    new DoipMessageFactory.DoipMessageBuilder();
                builder2.createRequest(subscriberId, BasicOperations.Publish.getName());
                builder2.addAttributes("order", order);
                builder2.addAttributes("hash", hash);
                builder2.addAttributes("publisherId", publisherId);
                builder2.addAttributes("topicId", topicId);
                builder2.addAttributes("publishType", PublishMessageType.DataAndHash.name());
                builder2.setBody(content.getBytes());
                client.sendRawMessageSync(builder2.create(), 5000);
              }
            })
        .start();
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    // Empty success reply, returned before any event is sent.
    builder.createResponse(DoipResponseCode.Success, request);
    return builder.create();
  }

  /**
   * Resends chosen events by 0-based index; each event's order is still index + 1.
   */
  @Override
  public DoipMessage sendDataInList(
      String topicId, String subscriberId, JsonArray indexList, DoipMessage request) {
    new Thread(
            () -> {
              JsonArray array = getAsJson(topicId + ":pub", new JsonArray()).getAsJsonArray();
              for (JsonElement index : indexList) {
                // Entries that are not JSON numbers, or that fall outside the list, are skipped
                // instead of failing the whole request.
                if (index == null
                    || !index.isJsonPrimitive()
                    || !index.getAsJsonPrimitive().isNumber()) {
                  continue;
                }
                int i = index.getAsInt();
                if (i < 0 || i >= array.size()) {
                  continue;
                }
                String hash = array.get(i).getAsString();
                int order = i + 1;
                String content = storageManager.get(hash);
                DoipMessageFactory.DoipMessageBuilder builder2 =
                    new DoipMessageFactory.DoipMessageBuilder();
                builder2.createRequest(subscriberId, BasicOperations.Publish.getName());
                builder2.addAttributes("order", order);
                builder2.addAttributes("hash", hash);
                builder2.addAttributes("publisherId", publisherId);
                builder2.addAttributes("topicId", topicId);
                builder2.addAttributes("publishType", PublishMessageType.DataAndHash.name());
                builder2.setBody(content.getBytes());
                client.sendRawMessageSync(builder2.create(), 5000);
              }
            })
        .start();
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createResponse(DoipResponseCode.Success, request);
    return builder.create();
  }

  /**
   * These Merkel requests are not served by this publisher; callers get an IllegalStateException.
   */
  @Override
  public DoipMessage verifyMerkelInRange(String topicId, String subscriberId, DoipMessage request) {
    throw new IllegalStateException("unsupported message type");
  }

  @Override
  public DoipMessage sendMerkelInRange(String topicId, String subscriberId, DoipMessage request) {
    throw new IllegalStateException("unsupported message type");
  }

  // topic in multi-remote-subscribers
  @Override
  public synchronized void publish(String topicId, DoipMessage request) {
    // Hashes the same JSON string form that subscribers rehash through getDataAsJsonString, so the
    // check on their side matches.
    String content = request.body.getDataAsJsonString();
    String hashValue = (HashUtil.hash(request.body.getDataAsJsonString()));
    // Being synchronized keeps the append and the order taken from the new size together: with 2
    // stored hashes, the new event becomes order 3.
    JsonArray array = getAsJson(topicId + ":pub", new JsonArray()).getAsJsonArray();
    array.add(hashValue);
    storageManager.put(topicId + ":pub", array.toString());
    // Content is stored under its hash, so identical content shares one entry while the list keeps
    // both positions.
    storageManager.put(hashValue, content);

    JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();

    // The request itself is stamped and forwarded, so these attributes are what the subscriber
    // reads in receiveDataAndHash.
    request.header.parameters.attributes.addProperty("topicId", topicId);
    request.header.parameters.attributes.addProperty("order", array.size());
    request.header.parameters.attributes.addProperty("hash", hashValue);
    request.header.parameters.attributes.addProperty("publisherId", publisherId);
    request.header.parameters.attributes.addProperty(
        "publishType", PublishMessageType.DataAndHash.name());
    // Delivery runs on its own thread from the subscriber snapshot read above; publish returns
    // before any send.
    new Thread(
            () -> {
              // Repeated ids are skipped; a failed send is printed and the loop moves on, and the
              // subscriber can recover the event by range once it receives a later order.
              Set<String> sent = new HashSet<>();
              subscribers.forEach(
                  je -> {
                    String id = je.getAsString();
                    AuditDoipClient client = getOrCreateConnection(id);
                    if (!sent.contains(id)) {
                      sent.add(id);
                      try {
                        client.sendMessage(request, null);
                      } catch (Exception e) {
                        e.printStackTrace();
                      }
                    }
                  });
            })
        .start();
  }
}
