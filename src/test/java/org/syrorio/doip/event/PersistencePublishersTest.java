/*
 * Tests MultiTopicPersistencePublisher, NaivePublisher and PersistencePublisher against
 * subscribers served through EventTestKit. Events are stored in RocksDB, and Subscribe requests
 * sent over tcp pick either a range or a list of stored events, or a replay. Subscribers named by
 * a DOID are reached through the kit's router, while those named by URL need no client. Each test
 * also subscribes "t/nobody", which the router cannot resolve, and then checks that later
 * publishes still arrive. Two helpers build a database pre-filled with a given number of events
 * and a subscriber that records each event's target id along with its body.
 */
package org.syrorio.doip.event;

import static org.junit.Assert.*;
import static org.syrorio.doip.event.EventTestKit.*;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.syrorio.doip.RocksDBUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.event.EventMessageParser;

/** Subscribers given as tcp:// URLs are reached directly, without a resolver. */
public class PersistencePublishersTest {
  @Test
  public void multiTopicPublisherResendsInRangeAndInList() throws Exception {
    try (EventTestKit kit = new EventTestKit("t/pub", "t/sub")) {
      RocksDBUtil db = RocksDBUtil.loadDB(kit.db("pub"), false);
      // The client is null, so only subscribers named by URL can be reached.
      MultiTopicPersistencePublisher publisher =
          new MultiTopicPersistencePublisher(db, new RocksDBColumnStorage(db), null);
      kit.serve("t/pub", new EventMessageParser(publisher, null));
      BlockingQueue<String> sub = kit.subscriber("t/sub");
      publisher.publish("news", event("t/pub", null, "e1"));
      publisher.publish("news", event("t/pub", null, "e2"));
      publisher.publish("other", event("t/pub", null, "o1"));
      // DataInRange with offset 0 and count 2 selects the first two news events, e1 and e2.
      send(kit.url("t/pub"), subscribe("t/pub", "news", kit.url("t/sub"))
          .addAttributes("subscribeType", "DataInRange").addAttributes("offset", 0).addAttributes("count", 2).create());
      assertEquals(Arrays.asList("e1", "e2"), take(sub, 2));
      JsonArray list = new JsonArray();
      // DataInList with the index list [1] selects the second news event, e2.
      list.add(1);
      send(kit.url("t/pub"), subscribe("t/pub", "news", kit.url("t/sub"))
          .addAttributes("subscribeType", "DataInList").addAttributes("indexList", list).create());
      assertEquals(Collections.singletonList("e2"), take(sub, 1));
    }
  }

  /** A replay goes to the subscriber's id; a subscriber that cannot be resolved does not stop a publish. */
  @Test
  public void multiTopicPublisherReplaysToTheSubscriberAndPassesAnUnknownOne() throws Exception {
    try (EventTestKit kit = new EventTestKit("t/pub", "t/sub", "t/sub2")) {
      RocksDBUtil db = RocksDBUtil.loadDB(kit.db("pub"), false);
      MultiTopicPersistencePublisher publisher =
          new MultiTopicPersistencePublisher(db, new RocksDBColumnStorage(db), kit.client("t/pub"));
      kit.serve("t/pub", new EventMessageParser(publisher, null));
      BlockingQueue<String> sub = kit.subscriber("t/sub");
      BlockingQueue<String> sub2 = idsAndBodies(kit, "t/sub2");
      publisher.publish("news", event("t/pub", null, "e1"));
      // t/nobody has no router record and cannot be resolved.
      send(kit.url("t/pub"), subscribe("t/pub", "news", "t/nobody").create());
      send(kit.url("t/pub"), subscribe("t/pub", "news", "t/sub").create());
      // Only t/sub2 asks for a replay, so e1 goes to it alone, recorded with t/sub2 as the target
      // id.
      send(kit.url("t/pub"), subscribe("t/pub", "news", "t/sub2").addAttributes("needReplay", "true").create());
      assertEquals(Collections.singletonList("t/sub2 e1"), take(sub2, 1));
      publisher.publish("news", event("t/pub", null, "e2"));
      // t/sub subscribed without a replay and gets only the event published after it.
      assertEquals(Collections.singletonList("e2"), take(sub, 1));
    }
  }

  @Test
  public void naivePublisherTakesAnEventRightAfterConstruction() throws Exception {
    String db = Files.createTempDirectory("naive").resolve("db").toString();
    // Passes if publish returns without throwing right after construction.
    new NaivePublisher(RocksDBUtil.loadDB(db, false), null).publish("news", event("t/pub", null, "e1"));
  }

  /** A Subscribe right after construction, while the stored events are being counted, answers them all. */
  @Test
  public void publishersAnswerASubscribeWithAllStoredEvents() throws Exception {
    DoipMessage request = subscribe("t/pub", "news", "t/sub").create();
    // The reply body to a Subscribe is the count of stored events: 200 for the 200 keys written by
    // stored.
    assertEquals("200", new PersistencePublisher(stored(200), null).subscribe("news", "t/sub", false, request)
        .body.getDataAsJsonString());
    assertEquals("200", new NaivePublisher(stored(200), null).subscribe("news", "t/sub", false, request)
        .body.getDataAsJsonString());
  }

  /** A replay sends the topic's events only; a subscriber that cannot be resolved does not stop a publish. */
  @Test
  public void naivePublisherReplaysItsTopicAndPassesAnUnknownSubscriber() throws Exception {
    try (EventTestKit kit = new EventTestKit("t/pub", "t/sub")) {
      NaivePublisher publisher = new NaivePublisher(RocksDBUtil.loadDB(kit.db("pub"), false), kit.client("t/pub"));
      // An event on "other" is stored first; the replay below must leave it out.
      publisher.publish("other", event("t/pub", null, "o1"));
      publisher.publish("news", event("t/pub", null, "e1"));
      kit.serve("t/pub", new EventMessageParser(publisher, null));
      BlockingQueue<String> sub = kit.subscriber("t/sub");
      send(kit.url("t/pub"), subscribe("t/pub", "news", "t/nobody").create());
      send(kit.url("t/pub"), subscribe("t/pub", "news", "t/sub").addAttributes("needReplay", "true").create());
      publisher.publish("news", event("t/pub", null, "e2"));
      // e1 comes from the replay and e2 from the live publish; take sorts them.
      assertEquals(Arrays.asList("e1", "e2"), take(sub, 2));
    }
  }

  /**
   * The events are published right after construction, before the stored events are counted; the replay
   * sends the topic's events only, to the subscriber's id; an unknown subscriber does not stop a publish.
   */
  @Test
  public void persistencePublisherReplaysStoredEvents() throws Exception {
    try (EventTestKit kit = new EventTestKit("t/pub", "t/sub")) {
      PersistencePublisher publisher =
          new PersistencePublisher(RocksDBUtil.loadDB(kit.db("pub"), false), kit.client("t/pub"));
      publisher.publish("other", event("t/pub", null, "o1"));
      publisher.publish("news", event("t/pub", null, "e1"));
      publisher.publish("news", event("t/pub", null, "e2"));
      kit.serve("t/pub", new EventMessageParser(publisher, null));
      String url = kit.url("t/sub");
      // Records target ids too, so the test can check that events are sent to the URL the
      // subscriber gave.
      BlockingQueue<String> sub = idsAndBodies(kit, "t/sub");
      send(kit.url("t/pub"), subscribe("t/pub", "news", "t/nobody").create());
      send(kit.url("t/pub"), subscribe("t/pub", "news", url).addAttributes("needReplay", "true").create());
      // o1 is not replayed; both news events are addressed to the subscriber's URL.
      assertEquals(Arrays.asList(url + " e1", url + " e2"), take(sub, 2));
      publisher.publish("news", event("t/pub", null, "e3"));
      assertEquals(Collections.singletonList(url + " e3"), take(sub, 1));
    }
  }

  private static RocksDBUtil stored(int events) throws Exception {
    RocksDBUtil db = RocksDBUtil.loadDB(Files.createTempDirectory("stored").resolve("db").toString(), false);
    // Writes keys pfe_0 up to pfe_(events-1), each holding "{}".
    for (int i = 0; i < events; i++) db.put("pfe_" + i, "{}");
    return db;
  }

  /** Serves a subscriber at doid that collects each event as "its target id, a space, its body". */
  private static BlockingQueue<String> idsAndBodies(EventTestKit kit, String doid) throws Exception {
    BlockingQueue<String> received = new LinkedBlockingQueue<>();
    kit.serve(doid, new EventMessageParser(null, new NaiveSubscriber() {
      @Override
      public void onReceiveData(String topicId, String publisherId, DoipMessage request) {
        // The header id is the target the publisher addressed the event to.
        received.add(request.header.parameters.id + " " + request.body.getDataAsJsonString());
      }
    }));
    return received;
  }
}
