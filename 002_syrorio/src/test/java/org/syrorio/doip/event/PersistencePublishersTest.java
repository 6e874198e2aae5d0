package org.syrorio.doip.event;

import static org.junit.Assert.*;
import static org.syrorio.doip.event.EventTestKit.*;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.syrorio.doip.RocksDBUtil;
import org.syrorio.doip.endpoint.event.EventMessageParser;

/** Subscribers given as tcp:// URLs are reached directly, without a resolver. */
public class PersistencePublishersTest {
  @Test
  public void multiTopicPublisherResendsInRangeAndInList() throws Exception {
    try (EventTestKit kit = new EventTestKit("t/pub", "t/sub")) {
      RocksDBUtil db = RocksDBUtil.loadDB(kit.db("pub"), false);
      MultiTopicPersistencePublisher publisher =
          new MultiTopicPersistencePublisher(db, new RocksDBColumnStorage(db), null);
      kit.serve("t/pub", new EventMessageParser(publisher, null));
      BlockingQueue<String> sub = kit.subscriber("t/sub");
      publisher.publish("news", event("t/pub", null, "e1"));
      publisher.publish("news", event("t/pub", null, "e2"));
      publisher.publish("other", event("t/pub", null, "o1"));
      send(kit.url("t/pub"), subscribe("t/pub", "news", kit.url("t/sub"))
          .addAttributes("subscribeType", "DataInRange").addAttributes("offset", 0).addAttributes("count", 2).create());
      assertEquals(Arrays.asList("e1", "e2"), take(sub, 2));
      JsonArray list = new JsonArray();
      list.add(1);
      send(kit.url("t/pub"), subscribe("t/pub", "news", kit.url("t/sub"))
          .addAttributes("subscribeType", "DataInList").addAttributes("indexList", list).create());
      assertEquals(Collections.singletonList("e2"), take(sub, 1));
    }
  }

  @Test
  public void naivePublisherTakesAnEventRightAfterConstruction() throws Exception {
    String db = Files.createTempDirectory("naive").resolve("db").toString();
    new NaivePublisher(RocksDBUtil.loadDB(db, false), null).publish("news", event("t/pub", null, "e1"));
  }

  /** The events are published right after construction, before the stored events are counted. */
  @Test
  public void persistencePublisherReplaysStoredEvents() throws Exception {
    try (EventTestKit kit = new EventTestKit("t/pub", "t/sub")) {
      PersistencePublisher publisher = new PersistencePublisher(RocksDBUtil.loadDB(kit.db("pub"), false), null);
      publisher.publish("news", event("t/pub", null, "e1"));
      publisher.publish("news", event("t/pub", null, "e2"));
      kit.serve("t/pub", new EventMessageParser(publisher, null));
      BlockingQueue<String> sub = kit.subscriber("t/sub");
      send(kit.url("t/pub"), subscribe("t/pub", "news", kit.url("t/sub")).addAttributes("needReplay", "true").create());
      assertEquals(Arrays.asList("e1", "e2"), take(sub, 2));
      publisher.publish("news", event("t/pub", null, "e3"));
      assertEquals(Collections.singletonList("e3"), take(sub, 1));
    }
  }
}
