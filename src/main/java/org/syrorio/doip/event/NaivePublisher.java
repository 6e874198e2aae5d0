/*
 * Implements topic-based publish/subscribe over a key-value store. Each topic's subscribers are
 * kept as a JSON array of ids under the topic id key, and each published message is stored as JSON
 * under "pfe_" plus a sequence number. The constructor starts a background scan that sets that
 * sequence number from the stored events, and subscribe and publish wait until the scan finishes.
 * Publish stores the message and then, on a new thread, sends it to each subscriber through a
 * client resolved from the subscriber id. Subscribe can replay the stored events of its topic,
 * also on a new thread.
 */
package org.syrorio.doip.event;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.RocksDBUtil;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.event.PublishMessageType;
import org.syrorio.doip.endpoint.event.Publisher;
import org.rocksdb.RocksIterator;

public class NaivePublisher implements Publisher {
    private static final Gson GSON = new Gson();
    /**
     * Holds both kinds of record: subscriber arrays keyed by topic id, and event records keyed by
     * prefixOfEvent plus an index.
     */
    RocksDBUtil storageManager;

    AuditDoaClient client;

    /**
     * Next event index. After the startup scan it equals the number of "pfe_" keys found, and
     * publish takes indices from it in order, so events land at pfe_0, pfe_1, and so on.
     */
    AtomicInteger count;
    static final String prefixOfEvent = "pfe_";
    /**
     * Becomes true only when the startup scan ends. subscribe and publish yield in a loop until
     * then, so count is never read before it is complete.
     */
    private AtomicBoolean initialized;

    static Logger LOGGER = LogManager.getLogger(NaivePublisher.class);

    public NaivePublisher(RocksDBUtil storageManager, AuditDoaClient client) {
        this.storageManager = storageManager;
        this.client = client;
        count = new AtomicInteger(0);
        initialized = new AtomicBoolean(false);
        // The count runs off the constructor thread, so the object can be used before count is
        // ready; the initialized flag guards that window.
        new Thread(() -> {
            this.initializeCount();
        }).start();
    }

    // Counts the events already stored under prefixOfEvent
    private void initializeCount() {
        // Scans every key from the first one. With keys pfe_0, pfe_1 and one topic key, count ends
        // at 2 and initialized is then set.
        RocksIterator iter = storageManager.newIterator();

        iter.seekToFirst();
        while (iter.isValid()) {
            String key = new String(iter.key());
            if (key.startsWith(prefixOfEvent)) {
                count.incrementAndGet();
                LOGGER.info("Value:" + new String(iter.value()));
            }
            iter.next();
        }
        initialized.set(true);
    }

    /**
     * Reads, modifies and writes the topic's array. The method is synchronized so that concurrent
     * add and remove calls on this object do not overwrite each other. An id already present
     * leaves the stored array unchanged.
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
     * Removing an id that is not present writes nothing back.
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
     * Returns defaultValue when the key is missing, holds an empty string or fails to parse; a
     * parse error is printed first.
     */
    private JsonElement getAsJson(String key, JsonElement defaultValue) {
        String content = this.storageManager.get(key);
        try {
            if (null == content || content.isEmpty())
                return defaultValue;
            return JsonParser.parseString(content);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Resolves the id on every call; nothing is cached here.
     */
    private AuditDoipClient getOrCreateConnection(String subscriberId) {
        return client.convertDoidToRepo(subscriberId);
    }

    @Override
    public DoipMessage subscribe(
            String topicId,
            String subscriberId,
            boolean needReplay,
            DoipMessage request) {
        addSubscribers(topicId, subscriberId);
        while (!initialized.get())
            Thread.yield();
        // Snapshot of the stored event count. Replay sends indices 0 to total-1, and the same
        // number is the response body; with pfe_0 to pfe_4 stored, the body is "5".
        int total = count.get();
        if (needReplay) {
            new Thread(() -> {
                AuditDoipClient client = getOrCreateConnection(subscriberId);
                try {
                    // Walks the events in index order and sends only those whose stored topicId
                    // attribute equals this topic. Because the catch is outside the loop, the
                    // first exception ends the replay with no report.
                    for (int i = 0; i < total; i++) {
                        String msg = storageManager.get(prefixOfEvent + i);
                        DoipMessage message = GSON.fromJson(msg, DoipMessage.class);
                        if (!topicId.equals(message.header.parameters.attributes.get("topicId").getAsString()))
                            continue;
                        //TODO: 此处待增加确认机制，考虑接收方已经下线的情况
                        client.sendMessage(message, null);
                    }
                } catch (Exception ignored) {
                }
            }).start();
        }
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        builder.createResponse(DoipResponseCode.Success, request).setBody((total + "").getBytes());
        return builder.create();
    }

    @Override
    public DoipMessage unsubscribe(String topicId, String subscriberId, DoipMessage request) {
        removeSubscribers(topicId, subscriberId);
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        builder.createResponse(DoipResponseCode.Success, request)
                .setBody("success".getBytes(StandardCharsets.UTF_8));
        return builder.create();
    }

    /**
     * This operation, like the three after it, always throws IllegalStateException.
     */
    @Override
    public DoipMessage sendDataInRange(
            String topicId,
            String subscriberId,
            long offset,
            long count,
            DoipMessage request) {
        throw new IllegalStateException("unsupported message type");
    }

    @Override
    public DoipMessage sendDataInList(
            String topicId,
            String subscriberId,
            JsonArray indexList,
            DoipMessage request) {
        throw new IllegalStateException("unsupported message type");
    }

    @Override
    public DoipMessage verifyMerkelInRange(String topicId, String subscriberId,
                                           DoipMessage request) {
        throw new IllegalStateException("unsupported message type");
    }

    @Override
    public DoipMessage sendMerkelInRange(String topicId, String subscriberId,
                                         DoipMessage request) {
        throw new IllegalStateException("unsupported message type");
    }

    public void publish(String topicId, DoipMessage request) {
        while (!initialized.get())
            Thread.yield();

        // The subscriber list is read before the event is stored. An id added after this read is
        // not sent this message by this call.
        JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();

        // Both attributes are set before serialization, so the stored copy carries the topicId
        // that replay filters on.
        request.header.parameters.attributes.addProperty("topicId", topicId);
        request.header.parameters.attributes.addProperty("publishType", PublishMessageType.Data.name());

        // getAndIncrement gives each publish a distinct index, even when calls run concurrently.
        String key = prefixOfEvent + count.getAndIncrement();
        storageManager.put(key, GSON.toJson(request));

        // Sending runs on a new thread for each publish, so publish returns once the store write
        // is done.
        new Thread(() -> {
            Set<String> sent = new HashSet<>();
            subscribers.forEach(je -> {
                String id = je.getAsString();
                AuditDoipClient client = getOrCreateConnection(id);

                // The sent set skips ids that appear twice in the array. A failed send is printed,
                // and the loop goes on to the next subscriber.
                if (!sent.contains(id)) {
                    sent.add(id);
                    //TODO: 此处待增加确认机制，考虑接收方已经下线的情况
                    try {
                        client.sendMessage(request, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }).start();
    }
}
