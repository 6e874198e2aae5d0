/*
 * Checks that a NaiveEventHandler served at t/relay sends an event it receives on one topic out to
 * the subscribers of its own topic.
 */
package org.syrorio.doip.event;

import static org.junit.Assert.*;
import static org.syrorio.doip.event.EventTestKit.*;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;

public class NaiveEventHandlerTest {
  @Test
  public void relayRepublishesOnItsTopic() throws Exception {
    try (EventTestKit kit = new EventTestKit("t/relay", "t/sub")) {
      // The handler gets its own database, a client that resolves through the kit's router, and
      // "relayed" as its topic.
      kit.serve("t/relay", new NaiveEventHandler(kit.db("relay"), kit.client("t/relay"), "relayed"));
      BlockingQueue<String> sub = kit.subscriber("t/sub");
      // t/sub is subscribed by DOID, so reaching it needs the router.
      assertEquals(DoipResponseCode.Success,
          send(kit.url("t/relay"), subscribe("t/relay", "relayed", "t/sub").create()).header.parameters.response);
      // The event arrives on topic "elsewhere"; the subscriber of "relayed" still receives its
      // body.
      send(kit.url("t/relay"), event("t/relay", "elsewhere", "hello"));
      assertEquals(Collections.singletonList("hello"), take(sub, 1));
    }
  }
}
