/*
 * Drives a throughput test. main reads the target and id, init registers the UDP DOGP channel and
 * connects, and sendMsg sends hellos from pool threads while the calling thread watches the reply
 * count and logs the rate. Replies are counted through callbacks into one shared atomic counter.
 * sendMsg returns only once that count reaches the requested total.
 */
package org.syrorio.dogp.sample;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.dogp.client.NettyDOGPUDPClientChannel;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.EndpointFactory;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

/**
 * A simple jdoip client which sends hello messages to an UDPDOGP datacenter and logs the response throughput.
 * Usage: java org.syrorio.dogp.sample.DOGPTestClient [DOPI_Datacenter_IP]:[DOPI_Datacenter_PORT] [TestDOID]
 *  e.g. java org.syrorio.dogp.sample.DOGPTestClient 127.0.0.1:21034 testdefaultid/id/1
 *   this command will send hellos to id testdefaultid/id/1 to 127.0.0.1:21034 (udpdogp protocol)
 */

public class DOGPTestClient {
  private final int port;
  private final String id;
  private final String ip;
  DoipClientImpl client;
  static Logger LOGGER = LogManager.getLogger(DOGPTestClient.class);

  public DOGPTestClient(String ip, int port, String id) {
    this.ip = ip;
    this.port = port;
    this.id = id;
    LOGGER.info(String.format("client configuration, ip:%s port:%d id:%s", ip, port, id));
  }

  public void init() {
    ClientConfig config = ClientConfig.fromUrl(String.format("udpdogp://%s:%d", ip, port));
    client = new DoipClientImpl();
    // The channel must be registered under "udpdogp" before connect, so that the scheme in the url
    // above resolves to it.
    EndpointFactory.addClientChannel("udpdogp", new NettyDOGPUDPClientChannel());
    client.connect(config);
  }

  public static void main(String[] args) {
    // udpdogp://127.0.0.1:21046/defaulttest/id/1
    String ip = "127.0.0.1";
    // 21046 is the default listen port of TestGateWaySystemMain, so by default the hellos go
    // through that gateway.
    int port = 21046;
    String id = "defaulttest/id/1";
    if (args.length > 0) {
      String[] ipAndPort = args[0].split(":");
      ip = ipAndPort[0];
      port = Integer.valueOf(ipAndPort[1]);
    }
    if (args.length > 1) {
      id = args[1];
    }
    DOGPTestClient client = new DOGPTestClient(ip, port, id);
    client.init();
    // Five million hellos in total, split across the sending tasks.
    client.sendMsg(5000000L);
  }

  /**
   * The threads are daemons, so the pool does not keep the JVM alive after main returns.
   */
  ExecutorService es =
      Executors.newFixedThreadPool(
          20,
          new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
              Thread t = new Thread(r);
              t.setDaemon(true);
              return t;
            }
          });

  public void sendMsg(long total) {
    long start = System.currentTimeMillis();
    AtomicLong i = new AtomicLong(0);
    // Each of the 4 tasks sends total / threadCount hellos, e.g. 5,000,000 / 4 = 1,250,000 each.
    int threadCount = 4;
    for (int j = 0; j < threadCount; j++) {
      es.execute(
          new Runnable() {
            @Override
            public void run() {
              for (int j = 0; j < total / threadCount; j++) {
                client.hello(
                    id,
                    new DoipMessageCallback() {
                      @Override
                      public void onResult(DoipMessage msg) {
                        // Callbacks may run on different threads, so the shared count is an
                        // AtomicLong.
                        i.incrementAndGet();
                      }
                    });
              }
            }
          });
    }
    long previsPrint = System.currentTimeMillis();
    while (i.get() < total) {
      Thread.yield();
      long now = System.currentTimeMillis();
      // Progress is logged about every five seconds. qps is replies times 1000 divided by elapsed
      // milliseconds, e.g. 1,000,000 replies in 20,000 ms gives 50,000.
      if (now - previsPrint > 5000L) {
        long dur = System.currentTimeMillis() - start;
        LOGGER.info("recv:" + i.get() + " dur:" + dur + " qps: " + (i.get() * 1000L / dur));
        previsPrint = System.currentTimeMillis();
      }
    }
    long dur = System.currentTimeMillis() - start;
    // The final rate uses total, because the loop above ends only once the count has reached
    // total.
    LOGGER.info("dur:" + dur + " recv:" + i.get() + " qps: " + (total * 1000L / dur));
  }
}
