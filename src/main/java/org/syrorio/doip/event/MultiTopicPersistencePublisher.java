package org.syrorio.doip.event;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditRepo;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.exception.DoipConnectException;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.event.PublishMessageType;
import org.syrorio.doip.endpoint.event.Publisher;

public class MultiTopicPersistencePublisher implements Publisher {
  private static final Gson GSON = new Gson();
  /**
   * {
   * topic1_id:[subscriber_id1,subscriber_id2...]
   * topic2_id:[subscriber_id1,subscriber_id3...]
   * }
   */
  KVStore topicToSubscribers;

  /* [topic1, topic1...topic2,...] */
  MultiTagColumnStorage topicToMessages;
  AuditDoaClient client;
  static Logger LOGGER = LogManager.getLogger(MultiTopicPersistencePublisher.class);
  Map<String,AuditDoipClient> cachedClient;
  /**
   * Shared by every delivery task: at most 20 run at once, and further tasks wait in the pool's
   * queue.
   */
  ExecutorService threadPool = Executors.newFixedThreadPool(20);

  public MultiTopicPersistencePublisher(
      KVStore topicToSubscriber,
      MultiTagColumnStorage messageStorage,
      AuditDoaClient client) {
    this.topicToSubscribers = topicToSubscriber;
    this.topicToMessages = messageStorage;
    this.client = client;
    this.cachedClient = new ConcurrentHashMap<>();
  }

  /**
   * This read-modify-write of the topic's JSON list is synchronized, so two concurrent subscribes
   * to one topic cannot both read the old list and lose an entry. A subscriber that is already
   * present causes no write, so subscribing twice keeps one entry.
   */
  private synchronized void addSubscribers(String topicId, String subscriberId) {
    JsonArray subscribers =
        getSubscribersAsJson(topicId, new JsonArray()).getAsJsonArray();
    JsonPrimitive sid = new JsonPrimitive(subscriberId);
    if (!subscribers.contains(sid)) {
      subscribers.add(sid);
      topicToSubscribers.put(topicId, subscribers.toString());
    }
  }

  /**
   * Mirrors addSubscribers; removing a subscriber that is not in the list leaves the stored value
   * untouched.
   */
  private synchronized void removeSubscribers(String topicId, String subscriberId) {
    JsonArray subscribers =
        getSubscribersAsJson(topicId, new JsonArray()).getAsJsonArray();
    JsonPrimitive sid = new JsonPrimitive(subscriberId);
    if (subscribers.contains(sid)) {
      subscribers.remove(sid);
      topicToSubscribers.put(topicId, subscribers.toString());
    }
  }

  /**
   * Returns defaultValue when the key is missing, empty or not parseable JSON. Callers then call
   * getAsJsonArray, which throws if the stored JSON is not an array.
   */
  private JsonElement getSubscribersAsJson(String key,
                                           JsonElement defaultValue) {
    String content = topicToSubscribers.get(key);
    try {
      if (null == content || content.isEmpty())
        return defaultValue;
      return JsonParser.parseString(content);
    } catch (Exception e) {
      e.printStackTrace();
      return defaultValue;
    }
  }

  private AuditDoipClient getOrCreateConnection(String subscriberId) {
    if (subscriberId.startsWith("tcp://"))
      return getOrCreateConnectionSelf(subscriberId);
    return client.convertDoidToRepo(subscriberId);
  }

  private AuditDoipClient getOrCreateConnectionSelf(String uri) {
    AuditDoipClient client = cachedClient.get(uri);
    if (client != null) {
      // A cached connection that has dropped is reconnected before reuse; a failed reconnect
      // reaches the delivery task as a RuntimeException.
      if (!client.isConnected())
        try {
          client.reconnect();
        } catch (DoipConnectException e) {
          throw new RuntimeException(e);
        }
      return client;
    } else {
      // A new client gets a config with AuditType.None and an AuditRepo built from nulls. It then
      // connects to the uri parsed by ClientConfig.fromUrl and is cached for later calls with the
      // same uri.
      AuditConfig config = AuditConfig.newInstance(
          new AuditRepo(null, null),
          AuditType.None, null);
      client = new AuditDoipClient(config, null);
      client.connect(ClientConfig.fromUrl(uri));
      cachedClient.put(uri, client);
      return client;
    }
  }

  @Override
  public DoipMessage subscribe(String topicId, String subscriberId, boolean needReplay,
                               DoipMessage request) {
    addSubscribers(topicId, subscriberId);
    // total is read before the replay task is queued, so replay covers only messages stored at
    // that moment. The same number is the response body, e.g. 42 stored messages give the body
    // "42".
    long total = topicToMessages.size(topicId);
    if (needReplay) {
      threadPool.execute(() -> {
        AuditDoipClient client = getOrCreateConnection(subscriberId);
        try {
          // The try wraps the whole loop, so the first failed read, parse or send ends the
          // remaining replay.
          for (int i = 0; i < total; i++) {
            String msg = topicToMessages.get(topicId, i);
            DoipMessage message = GSON.fromJson(msg, DoipMessage.class);
            // Each stored message is readdressed to the subscriber before it is sent.
            message.header.parameters.id = subscriberId;
            client.sendMessage(message, null);
          }
        } catch (Exception e) {
        }
      });
    }
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createResponse(DoipResponseCode.Success, request).setBody((total + "").getBytes());
    return builder.create();
  }

  @Override
  public DoipMessage unsubscribe(String topicId, String subscriberId,
                                 DoipMessage request) {
    removeSubscribers(topicId, subscriberId);
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createResponse(DoipResponseCode.Success, request)
        .setBody("success".getBytes(StandardCharsets.UTF_8));
    return builder.create();
  }

  @Override
  public DoipMessage sendDataInRange(String topicId, String subscriberId, long offset, long count,
                                     DoipMessage request) {
    threadPool.execute(() -> {
      AuditDoipClient client = getOrCreateConnection(subscriberId);
      try {
        // Covers indices offset through offset + count - 1, e.g. offset 5 and count 3 sends
        // indices 5, 6 and 7.
        for (long i = offset; i < offset + count; i++) {
          String msg = topicToMessages.get(topicId, i);
          DoipMessage message = GSON.fromJson(msg, DoipMessage.class);
          message.header.parameters.id = subscriberId;
          client.sendMessage(message, null);
        }
      } catch (Exception e) {}
    });
    // Success means the task was queued, not that anything was delivered.
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createResponse(DoipResponseCode.Success, request)
        .setBody("success".getBytes(StandardCharsets.UTF_8));
    return builder.create();
  }

  @Override
  public DoipMessage sendDataInList(String topicId, String subscriberId, JsonArray indexList,
                                    DoipMessage request) {
    threadPool.execute(() -> {
      AuditDoipClient client = getOrCreateConnection(subscriberId);
      try {
        // Indices are sent in list order, duplicates included; an element that is not a number
        // throws and ends the remaining sends.
        for (JsonElement je : indexList) {
          long i = je.getAsLong();
          String msg = topicToMessages.get(topicId, i);
          DoipMessage message = GSON.fromJson(msg, DoipMessage.class);
          message.header.parameters.id = subscriberId;
          client.sendMessage(message, null);
        }
      } catch (Exception e) {
      }
    });
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createResponse(DoipResponseCode.Success, request)
        .setBody("success".getBytes(StandardCharsets.UTF_8));
    return builder.create();
  }

  @Override
  public DoipMessage verifyMerkelInRange(String topicId, String subscriberId,
                                         DoipMessage request) {
    // Merkle verification in a range is rejected with IllegalStateException.
    throw new IllegalStateException("unsupported message type");
  }

  @Override
  public DoipMessage sendMerkelInRange(String topicId, String subscriberId, DoipMessage request) {
    // Merkle transfer in a range is rejected with IllegalStateException.
    throw new IllegalStateException("unsupported message type");
  }

  @Override
  public void publish(String topicId, DoipMessage request) {
    // The subscriber list is read before the message is stored, so a subscriber added after this
    // read gets this message only through replay or a resend.
    JsonArray subscribers =
        getSubscribersAsJson(topicId, new JsonArray())
            .getAsJsonArray();
    // topicId and publishType are stamped into the header attributes before storage, so replayed
    // copies carry them too.
    request.header.parameters.attributes.addProperty("topicId", topicId);
    request.header.parameters.attributes.addProperty("publishType", PublishMessageType.Data.name());
    topicToMessages.put(topicId, GSON.toJson(request));
    threadPool.execute(() -> {
      // Within one publish, sent keeps a repeated id from receiving the message twice.
      Set<String> sent = new HashSet<>();
      subscribers.forEach(je -> {
        String id = je.getAsString();
        AuditDoipClient client = getOrCreateConnection(id);
        // Each subscriber gets the message addressed to its own id through withNewDOID.
        DoipMessage tosend = request.withNewDOID(request, je.getAsString());
        try {
          if (!sent.contains(id)) {
            sent.add(id);
            client.sendMessage(tosend, null);
          }
        } catch (Exception e) {
          // A failed send triggers one reconnect attempt; the message is not resent, and the loop
          // moves on to the next subscriber.
          try {
            client.reconnect();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      });
    });
  }
}
