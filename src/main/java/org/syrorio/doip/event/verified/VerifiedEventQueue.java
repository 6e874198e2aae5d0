/*
 * Restores publication order for one topic on the subscriber side. Events arrive with a 1-based
 * order number and an SM3 hash, and appendEvent commits an event through the subscriber only when
 * its hash matches and its order is exactly one past the committed count. A later event is parked
 * in a priority queue sorted by order, and a resend covering the gap is requested from the
 * publisher; a bad hash requests a resend of just that event. A background thread started by the
 * constructor drains parked events once their predecessor is committed, so commits stay strictly
 * sequential.
 */
package org.syrorio.doip.event.verified;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.event.SubscribeMessageType;

public class VerifiedEventQueue {
  String topicId;
  String publisherId;
  VerifiedSubscriber verifiedSubscriber;
  /**
   * Sorted by ascending order, so peek returns the lowest parked event; the Pack built here
   * carries no data and only supplies the comparator.
   */
  PriorityBlockingQueue<Pack> priorityQueue = new PriorityBlockingQueue<>(11, new Pack(0, null, null));
  /**
   * Number of events committed so far; the next expected order is count + 1, so the first event
   * must carry order 1.
   */
  AtomicInteger count = new AtomicInteger(0);

  public VerifiedEventQueue(String topicId, String publisherId, VerifiedSubscriber verifiedSubscriber) {
    this.topicId = topicId;
    this.publisherId = publisherId;
    this.verifiedSubscriber = verifiedSubscriber;
    // consumes cached out-of-order events once their predecessor has been committed
    new Thread() {
      @Override
      public void run() {
        while (true) {
          Pack pack = priorityQueue.peek();
          // The head is exactly the next expected event: appendEvent re-verifies and commits it,
          // which raises count, and only then is it removed.
          if (pack != null && pack.order - 1 == count.get()) {
            appendEvent(pack.order, pack.hash, pack.content);
            priorityQueue.poll();
          } else if (pack != null && pack.order - 1 < count.get()) {
            priorityQueue.poll();
          } else {
            // Nothing is ready: wait until triggerConsumeCache notifies or 100 ms pass, then look
            // again; an interrupt here ends the thread with a RuntimeException.
            synchronized (priorityQueue) {
              try {
                priorityQueue.wait(100);
              } catch (InterruptedException e) {
                throw new RuntimeException(e);
              }
            }
          }
        }
      }
    }.start();
  }

  /**
   * Parked event that also serves as the comparator ordering parked events by order.
   */
  static class Pack implements Comparator<Pack> {
    int order;
    String hash;
    String content;

    public Pack(int order, String hash, String content) {
      this.order = order;
      this.hash = hash;
      this.content = content;
    }

    @Override
    public int compare(Pack o1, Pack o2) {
      return o1.order - o2.order;
    }
  }

  /**
   * Synchronized so the direct receive path and the consumer thread cannot both commit the same
   * order. Example with count 3: order 4 commits; order 7 is parked and orders 4 to 6 are
   * requested; order 2 or 3 is dropped without reply.
   */
  public synchronized void appendEvent(int order, String hash, String content) {
    int nextOrder = count.get() + 1;
    // The hash is checked first, even for old or parked orders; a mismatch asks for that single
    // order again and nothing is stored.
    if (!HashUtil.verify(content, hash)) {
      resend(order, 1);
      return;
    }
    if (order == nextOrder) {
      DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
      builder.createRequest(verifiedSubscriber.getId(), BasicOperations.Publish.getName());
      builder.setBody(content.getBytes());
      verifiedSubscriber.commit(topicId, publisherId, builder.create());
      // Count rises only after commit returns, so an exception thrown by commit leaves this order
      // still expected.
      count.getAndIncrement();
      // Wakes the consumer so a parked successor commits right away instead of after the 100 ms
      // wait.
      triggerConsumeCache();
    } else if (order > nextOrder) {
      saveInCache(order, hash, content);
      resend(nextOrder, order - nextOrder);
    }
  }

  private void triggerConsumeCache() {
    synchronized (priorityQueue) {
      priorityQueue.notify();
    }
  }

  private void saveInCache(int order, String hash, String content) {
    priorityQueue.add(new Pack(order, hash, content));
  }

  /**
   * Asks the publisher for count events starting at the 1-based order offset; the publisher reads
   * offset as a 0-based list index, hence offset - 1. The send waits up to 5000 ms, and its reply
   * is not used.
   */
  private void resend(int offset, int count) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createRequest(publisherId, BasicOperations.Subscribe.getName());
    builder.addAttributes("topicId", topicId);
    builder.addAttributes("subscribeType", SubscribeMessageType.DataInRange.name());
    builder.addAttributes("subscriberId", verifiedSubscriber.getId());
    builder.addAttributes("offset", offset - 1);
    builder.addAttributes("count", count);
    verifiedSubscriber.client.sendRawMessageSync(builder.create(), 5000);
  }
}
