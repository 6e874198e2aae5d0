/*
 * Time-bounded key-value load test: the config chooses write, read, search or delete on kvDoId.
 * threadCount pool tasks each send requests in a loop until the test case's needContinue flag
 * turns false. Keys cycle through randomKey_0 to randomKey_{totalKeys-1}, and each thread starts
 * at an offset derived from clientId and clientCount so that several client processes cover
 * different slices. runTestCase polls the shared counters every two seconds and calls endTestCase
 * once duration milliseconds have passed. It then writes a JSON summary and exits the JVM.
 */
package org.syrorio.dogp.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.config.FileStorage;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.sc.util.JsonUtil;

public class AliTestClient07 {

    /**
     * Runs end on a flag: needContinue is polled by every sender and by the monitor loop, and
     * endTestCase clears it.
     */
    interface DoipMessageTestCase {
        DoipMessage getTestCase(int i);

        String getResultFile();

        boolean needContinue();

        void endTestCase();
    }

    static Logger LOGGER = LogManager.getLogger(AliTestClient07.class);
    private BatchStartConfig config;

    /**
     * Filled by Gson; duration is in milliseconds, and clientCount and clientId place this
     * process's keys; Gson also fills the package-private threadCount by reflection.
     */
    public static class BatchStartConfig {
        public int testCase;
        public String routerURI;

        public long duration;

        public String kvDoId;

        public int totalKeys;

        public int valueSize;
        public int clientCount;
        public int clientId;
        public String resultFile;
        public JsonObject extraConfig;
        int threadCount;
    }

    public static void main(String[] args) throws Exception {
        LOGGER.info("usage: java -cp ./libs/*:doip-audit-tool.jar org.syrorio.dogp.client.AliTestClient ${path} ${0/1}");
        String path = "/Users/example-user/SyroRio/doa-sdk-bundle/doip-audit-tool/input/alitestconf.json";
        if (args != null && args.length > 0) {
            path = args[0];
        }
        AliTestClient07 testClient = new AliTestClient07();
        testClient.init(path);
        testClient.run();
    }

    /**
     * Shared payload for every write request, built in run before any test case starts.
     */
    String StrForWrite;

    private void run() throws Exception {
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        for (int i = 0; i < config.valueSize; i++) {
            // Each character is one of 26 uppercase ASCII letters, so the payload has valueSize
            // characters.
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(r.nextInt(26)));
        }
        StrForWrite = sb.toString();
        // Case 0 shares its body with default, so any unknown testCase runs writes.
        switch (config.testCase) {
            case 0:
            default: {
                // create
                kv_write();
                break;
            }
            case 1: {
                // retrieve
                kv_read();
                break;
            }
            case 2: {
                kv_search();
                break;
            }
            case 3: {
                kv_delete();
                break;
            }
        }
    }

    private void kv_search() throws Exception {
        DoipMessageTestCase testCase = new CommonTestCase(config) {
            @Override
            public DoipMessage getTestCase(int i) {
                DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
                builder.createRequest(config.kvDoId, BasicOperations.Search.getName());
                // Taking i modulo totalKeys wraps the index, so a thread repeats keys once it
                // passes totalKeys.
                builder.addAttributes("key", "randomKey_" + (i % config.totalKeys));
                return builder.create();
            }
        };
        runTestCase(config.threadCount, testCase);
    }

    public void kv_write() throws Exception {
        DoipMessageTestCase testCase = new CommonTestCase(config) {
            @Override
            public DoipMessage getTestCase(int i) {
                DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
                builder.createRequest(config.kvDoId, BasicOperations.Update.getName());
                builder.addAttributes("key", "randomKey_" + (i % config.totalKeys));
                // Every write, for every key, carries the same body bytes.
                builder.setBody(StrForWrite.getBytes());
                return builder.create();
            }
        };
        runTestCase(config.threadCount, testCase);
    }

    public void kv_read() throws Exception {
        DoipMessageTestCase testCase = new CommonTestCase(config) {
            @Override
            public DoipMessage getTestCase(int i) {
                DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
                builder.createRequest(config.kvDoId, BasicOperations.Retrieve.getName());
                builder.addAttributes("key", "randomKey_" + (i % config.totalKeys));
                return builder.create();
            }
        };
        runTestCase(config.threadCount, testCase);
    }

    /**
     * Besides the duration limit, this case also ends itself ten seconds after totalKeys requests
     * have been built.
     */
    public void kv_delete() throws Exception {
        DoipMessageTestCase testCase = new CommonTestCase(config) {
            // Counts requests built across all sender threads of this test case.
            AtomicInteger loaded = new AtomicInteger(0);

            @Override
            public DoipMessage getTestCase(int i) {
                DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
                builder.createRequest(config.kvDoId, BasicOperations.Delete.getName());
                builder.addAttributes("key", "randomKey_" + (i % config.totalKeys));
                DoipMessage msg = builder.create();
                // once every key has been requested, stop after a grace period
                if (loaded.incrementAndGet() == config.totalKeys) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            // Sets the flag inherited from CommonTestCase, which the senders and
                            // the monitor loop then read as false.
                            needContinue = false;
                        }
                    }.start();
                }
                return msg;
            }

        };
        runTestCase(config.threadCount, testCase);
    }

    /**
     * Loads only BatchStartConfig; the endpoint config is built per run in runTestCase from
     * routerURI and extraConfig.
     */
    public void init(String path) {
        FileStorage storage = new FileStorage(path);
        config = (new Gson()).fromJson(storage.load(), BatchStartConfig.class);
    }

    /**
     * With threadCount above 8, the extra tasks wait in the queue until a sender ends; by then
     * needContinue is false, so they send nothing.
     */
    static ExecutorService pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Sends consecutive indices starting at offset without waiting for replies, until needContinue
     * is false; reply callbacks update total, correct and respTime.
     */
    public void sendDoipRequest(AtomicInteger total, AtomicInteger correct, AtomicLong respTime, int offset, DoaClusterClient clusterClient, DoipMessageTestCase testCase) {
        int i = offset;
        while (testCase.needContinue()) {
            DoipMessage msg = testCase.getTestCase(i);
            long sendTime = System.currentTimeMillis();
            try {
                clusterClient.sendMessage(msg, new DoipMessageCallback() {
                    @Override
                    public void onResult(DoipMessage msg) {
                        try {
                            // Success is judged by the header's response code; any other code logs
                            // the whole reply.
                            if (msg.header.parameters.response == DoipResponseCode.Success)
                                correct.incrementAndGet();
                            else {
                                LOGGER.info("======ERROR=======");
                                LOGGER.info(JsonUtil.toJson(JsonDoipMessage.fromDoipMessage(msg)));
                                LOGGER.info(msg.body.getDataAsJsonString());
                            }
                            long curr = System.currentTimeMillis();
                            respTime.addAndGet(curr - sendTime);
                        } finally {
                            // Kept in finally so every reply counts toward total even if logging
                            // it throws.
                            total.incrementAndGet();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // A send that throws counts toward total but not toward correct.
                total.incrementAndGet();
            }
            i++;
        }
        LOGGER.info("Send Done:" + offset);
    }

    public void runTestCase(int threadCount, DoipMessageTestCase testCase) throws Exception {
        AtomicInteger total = new AtomicInteger(0);
        AtomicInteger correct = new AtomicInteger(0);
        AtomicLong respTime = new AtomicLong(0);
        long start = System.currentTimeMillis();
        // Updated on every poll, so it records the time of the last poll rather than the last
        // reply.
        long end = 0;
        EndpointConfig endpointConfig = new EndpointConfig();
        endpointConfig.routerURI = config.routerURI;
        if (config.extraConfig != null) {
            endpointConfig.extraConfig = config.extraConfig;
        }
        // A new cluster client for each run, shared by every sender task.
        DoaClusterClient clusterClient = new DoaClusterClient(endpointConfig);
        try {
            for (int i = 0; i < threadCount; i++) {
                AtomicInteger j = new AtomicInteger(i);
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // each client, and each thread within it, starts at its own slice of the key space
                        sendDoipRequest(total, correct, respTime, (config.totalKeys / config.clientCount) * config.clientId + config.totalKeys / (threadCount * config.clientCount) * j.get(), clusterClient, testCase);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exits once needContinue is false, whether set below after duration or by the test case
        // itself.
        while (testCase.needContinue()) {
            int preTotal = total.get();
            long startTime = System.currentTimeMillis();
            Thread.sleep(2 * 1000);
            if (total.get() - preTotal > 0)
                LOGGER.info("correct/current: " + correct.get() + "/" + total.get() + " deltaTPS:" + (total.get() - preTotal) * 1000 / (System.currentTimeMillis() - startTime) + " averageResp:" + (respTime.get() / total.get()));
            // startTime is taken before the 2 s sleep, so the flag falls on the first poll that
            // began more than duration ms after start, and the loop ends on the next check.
            if (startTime - start > config.duration) {
                testCase.endTestCase();
            }
            end = System.currentTimeMillis();
        }
        LOGGER.info("correct/current/total: " + correct.get() + "/" + total.get());
        // tps counts correct replies only.
        LOGGER.info("dur:" + (end - start) + " tps:" + (correct.get()) * 1000.0 / (end - start));
        JsonObject jo = new JsonObject();
        jo.addProperty("duration", end - start);
        // The AtomicLong is added as a Number, so the file holds summed milliseconds, not an
        // average.
        jo.addProperty("responseTime", respTime);
        jo.addProperty("totalCount", total.get());
        jo.addProperty("correctCount", correct.get());
        FileOutputStream output = new FileOutputStream(testCase.getResultFile());
        output.write(jo.toString().getBytes(StandardCharsets.UTF_8));
        output.close();
        // Ends the process once the file is written, so replies still in flight are not counted.
        System.exit(0);
    }

}
