/*
 * Tests two kinds of broker started by BrokerMain, using EventTestKit helpers.
 * deliverThenUnsubscribe starts a broker of the given kind and subscribes t/s1 to the topic news.
 * It checks that e1 and e2 arrive, then unsubscribes t/s1 and checks that e3 is still accepted but
 * not delivered within a second. The classical test then subscribes t/s2 with replay and expects
 * the reply to list three events and s2 to receive e1, e2 and e3. The naive test runs only the
 * shared steps.
 */
package org.syrorio.doip;

import static org.junit.Assert.*;
import static org.syrorio.doip.event.EventTestKit.*;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.event.BrokerMain;
import org.syrorio.doip.event.EventTestKit;

public class BrokersTest {
  @Test
  public void classicalBrokerDeliversReplaysAndUnsubscribes() throws Exception {
    try (EventTestKit kit = new EventTestKit("t/broker", "t/s1", "t/s2")) {
      BlockingQueue<String> s2 = deliverThenUnsubscribe(kit, "classical");
      DoipMessage late = send(kit.url("t/broker"), subscribe("t/broker", "news", "t/s2")
          .addAttributes("subscribe", "true").addAttributes("replay", "true").create());
      // The reply body is a JSON array, and its size of 3 counts e1, e2 and e3, all sent before
      // t/s2 subscribed.
      assertEquals(3, com.google.gson.JsonParser.parseString(late.body.getDataAsJsonString()).getAsJsonArray().size());
      assertEquals(Arrays.asList("e1", "e2", "e3"), take(s2, 3));
    }
  }

  @Test
  public void naiveBrokerDeliversAndUnsubscribes() throws Exception {
    try (EventTestKit kit = new EventTestKit("t/broker", "t/s1", "t/s2")) {
      deliverThenUnsubscribe(kit, "naive");
    }
  }

  /** s1 subscribes, gets e1 and e2, unsubscribes and misses e3; returns s2's queue (nothing subscribed). */
  private BlockingQueue<String> deliverThenUnsubscribe(EventTestKit kit, String kind) throws Exception {
    String url = kit.url("t/broker");
    // The broker gets its own database from the kit and the kit's config path.
    kit.add(BrokerMain.start(kind, url, kit.db("broker"), kit.configPath));
    BlockingQueue<String> s1 = kit.subscriber("t/s1");
    // Made before any event is sent, so the classical test can show that s2 gets the earlier
    // events only through replay.
    BlockingQueue<String> s2 = kit.subscriber("t/s2");
    DoipMessage reply = send(url, subscribe("t/broker", "news", "t/s1").addAttributes("subscribe", "true").create());
    assertEquals(DoipResponseCode.Success, reply.header.parameters.response);
    send(url, event("t/broker", "news", "e1"));
    send(url, event("t/broker", "news", "e2"));
    assertEquals(Arrays.asList("e1", "e2"), take(s1, 2));
    // subscribe set to false unsubscribes t/s1; this reply is not checked.
    send(url, subscribe("t/broker", "news", "t/s1").addAttributes("subscribe", "false").create());
    assertEquals(DoipResponseCode.Success, send(url, event("t/broker", "news", "e3")).header.parameters.response);
    // A one-second wait with nothing arriving is taken as proof that e3 was not delivered to t/s1.
    assertNull(s1.poll(1, TimeUnit.SECONDS));
    return s2;
  }
}
