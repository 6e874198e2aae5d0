/*
 * Checks that a VerifiedPublisher and a VerifiedSubscriber deliver a topic's events in publish
 * order, even when the first one went out before the subscription. Each side has its own database,
 * a client that resolves through the kit's router, and its own DOID. The subscriber records the
 * body of each event it delivers.
 */
package org.syrorio.doip.event.verified;

import static org.junit.Assert.*;
import static org.syrorio.doip.event.EventTestKit.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.syrorio.doip.RocksDBUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.event.EventMessageParser;
import org.syrorio.doip.event.EventTestKit;

public class VerifiedDeliveryTest {
  @Test
  public void eventsArriveInOrderAndAMissingOneIsAskedAgain() throws Exception {
    try (EventTestKit kit = new EventTestKit("t/pub", "t/sub")) {
      VerifiedPublisher publisher =
          new VerifiedPublisher(RocksDBUtil.loadDB(kit.db("pub"), false), kit.client("t/pub"), "t/pub");
      // Written by server threads while the test thread reads size, hence a copy-on-write list.
      List<String> received = new CopyOnWriteArrayList<>();
      VerifiedSubscriber subscriber =
          new VerifiedSubscriber(RocksDBUtil.loadDB(kit.db("sub"), false), kit.client("t/sub"), "t/sub") {
            @Override
            public void onReceiveData(String topicId, String publisherId, DoipMessage request) {
              received.add(request.body.getDataAsJsonString());
            }
          };
      kit.serve("t/pub", new EventMessageParser(publisher, null));
      kit.serve("t/sub", new EventMessageParser(null, subscriber));
      // e1 goes out before anyone subscribes, so the subscriber first sees e2 and asks for e1;
      // a subscriber that cannot be resolved does not keep the events from it.
      publisher.publish("news", event("t/pub", null, "e1"));
      send(kit.url("t/pub"), subscribe("t/pub", "news", "t/nobody").create());
      send(kit.url("t/pub"), subscribe("t/pub", "news", "t/sub").create());
      publisher.publish("news", event("t/pub", null, "e2"));
      publisher.publish("news", event("t/pub", null, "e3"));
      // Waits up to 100 times 100 ms, that is 10 seconds, for three events.
      for (int i = 0; i < 100 && received.size() < 3; i++) Thread.sleep(100);
      // Unlike take, the list is not sorted, so this checks the delivery order.
      assertEquals(Arrays.asList("e1", "e2", "e3"), received);
    }
  }
}
