/*
 * Load-test client that reads a JSON config and builds a cluster client for the configured bdoId.
 * It then fires totalCount asynchronous DOIP requests, spread over threadCount pool tasks.
 * testCase 0 sends Update requests that carry a DOL computed for each index, and any other value
 * sends Retrieve requests for the same DOLs. Replies update shared atomic counters, which
 * runTestCase polls every two seconds to log throughput; once every request is counted, it writes
 * a JSON result file and closes the clients. init must run before run, since run reads config and
 * clusterDoaClient.
 */
package org.syrorio.dogp.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.config.FileStorage;
import org.syrorio.doip.cluster.ClusterDoaClient;
import org.syrorio.doip.cluster.client.DoipClusterClient;
import org.syrorio.doip.cluster.util.AuditDoipClientCacheUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public class AliTestClient {

    /**
     * Supplies the i-th request of a run and the path that the run's summary is written to.
     */
    interface DoipMessageTestCase {
        DoipMessage getTestCase(int i);

        String getResultFile();
    }

    AuditIrpClient irpClient;
    static Logger LOGGER = LogManager.getLogger(AliTestClient.class);
    private EndpointConfig endpointConfig;
    private BatchStartConfig config;
    ClusterDoaClient clusterDoaClient;

    /**
     * Filled by Gson from the same file that init also loads as an EndpointConfig; bdoId names the
     * target object and testCase selects the operation.
     */
    public static class BatchStartConfig {
        public String testOriginalIdPrefix;
        public int testCase;
        public int clientId;
        String routerAgentAddress;
        String serverInfo;
        String bcoId;
        public String bdoId;
        int totalCount;
        int threadCount;
    }

    /**
     * The config path comes from the first argument if one is given, otherwise from the built-in
     * default.
     */
    public static void main(String[] args) throws Exception {
        LOGGER.info("usage: java -cp ./libs/*:doip-audit-tool.jar org.syrorio.dogp.client.AliTestClient ${path} ${0/1}");
        String path = "/Users/example-user/SyroRio/syrorio-address/raw-storage/alitestconf.json";
        if (args != null && args.length > 0) {
            path = args[0];
        }
        AliTestClient testClient = new AliTestClient();
        testClient.init(path);
        testClient.run();
    }

    private void run() throws Exception {
        // Any testCase other than 0 runs the retrieve case.
        if (config.testCase == 0) {
            createDOL();
        } else {
            retrieveDOL();
        }
    }

    /**
     * Reads one JSON file twice, once as EndpointConfig and once as BatchStartConfig, so both
     * configs live in the same document.
     */
    public void init(String path) {
        FileStorage storage = new FileStorage(path);
        endpointConfig = storage.loadAsEndpointConfig();
        config = new Gson().fromJson(storage.load(), BatchStartConfig.class);
        clusterDoaClient = new ClusterDoaClient("", endpointConfig);
    }

    /**
     * Shared pool of 16 daemon threads; because they are daemons they do not keep the JVM alive
     * after main returns.
     */
    static ExecutorService pool =
            Executors.newFixedThreadPool(16, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    return t;
                }
            });
    /**
     * Sum of per-request round-trip milliseconds over every run on this instance; it is never
     * reset, so a second runTestCase call would continue from the previous total.
     */
    AtomicLong respTime = new AtomicLong(0);

    /**
     * Sends requests for indices offset through offset+count-1 without waiting for replies; each
     * reply callback updates the shared counters, and the callback that brings total up to
     * totalCount records the end time.
     */
    public void reqHashDatas(int totalCount, AtomicLong end, AtomicInteger total, AtomicInteger correct, int offset, int count, DoipClusterClient clusterClient, DoipMessageTestCase testCase) {
        CreateDOLParam param = new CreateDOLParam();
        param.entranceDOL = "tcp://127.0.0.1:21035";
        param.originalId = "bdtest/CodeRepository";
        param.spaceDOL = "abcdefghijklmn";
        for (int i = offset; i < offset + count; i++) {
            DoipMessage msg = testCase.getTestCase(i);

            // Captured per iteration so each callback measures its own request's round trip.
            long sendTime = System.currentTimeMillis();
            try {
                clusterClient.sendRawMessage(msg, new DoipMessageCallback() {
                    @Override
                    public void onResult(DoipMessage msg) {
                        try {
                            // A reply counts as correct only when its body, read as a JSON string,
                            // equals "success".
                            if (msg.body.getDataAsJsonString().equals("success"))
                                correct.incrementAndGet();
                            respTime.addAndGet(System.currentTimeMillis() - sendTime);
                        } finally {
                            // Kept in finally so that a reply which throws while being checked
                            // still counts toward total, which the wait loop in runTestCase relies
                            // on.
                            total.incrementAndGet();
                            if (total.get() == totalCount) {
                                end.set(System.currentTimeMillis());
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // A send that throws is still counted as done, but not as correct, so the wait
                // loop does not wait for it.
                total.incrementAndGet();
            }

        }
        LOGGER.info("Send Done:" + offset);
    }

    /**
     * Splits totalCount across threadCount workers (the last one also takes the remainder) and
     * blocks until every request is counted.
     */
    public void runTestCase(int totalCount, int threadCount, DoipMessageTestCase testCase) throws Exception {
        AtomicInteger total = new AtomicInteger(0);
        AtomicInteger correct = new AtomicInteger(0);
        // Taken before any task is submitted, so the reported duration includes submission time.
        long start = System.currentTimeMillis();
        AtomicLong end = new AtomicLong();
        String doid = config.bdoId;
        // A single cluster client for bdoId is shared by every worker task.
        DoipClusterClient clusterClient = clusterDoaClient.createOrGetClusterClient(doid);
        try {
            for (int i = 0; i < threadCount; i++) {
                // Copy of the loop index for the anonymous Runnable, which can only capture
                // effectively final values.
                AtomicInteger j = new AtomicInteger(i);
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The last thread also sends the remainder, e.g. 10 requests over 3
                        // threads sends 3, 3 and 4.
                        reqHashDatas(totalCount, end, total, correct, totalCount / threadCount * j.get(), totalCount / threadCount + (j.get() == threadCount - 1 ? totalCount % threadCount : 0), clusterClient, testCase);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Waits until every request has been answered or has failed to send.
        while (total.get() < totalCount) {
            int preTotal = total.get();
            long startTime = System.currentTimeMillis();
            Thread.sleep(2 * 1000);
            // Logs only when progress was made, which also keeps respTime/total from dividing by
            // zero; deltaTPS is completions per second, e.g. 40 more over a 2000 ms window gives
            // 40*1000/2000 = 20.
            if (total.get() - preTotal > 0)
                LOGGER.info("correct/current/total: " + correct.get() + "/" + total.get() + "/" + totalCount + " deltaTPS:" + (total.get() - preTotal) * 1000 / (System.currentTimeMillis() - startTime) + " averageResp:" + (respTime.get() / total.get()));
        }
        LOGGER.info("correct/current/total: " + correct.get() + "/" + total.get() + "/" + totalCount);
        // tps counts correct replies only, e.g. 900 correct over 3000 ms gives 300.0.
        LOGGER.info("dur:" + (end.get() - start) + " tps:" + (correct.get()) * 1000.0 / (end.get() - start));
        JsonObject jo = new JsonObject();
        jo.addProperty("duration", end.get() - start);
        // The AtomicLong is added as a Number, so the file holds the summed milliseconds, not an
        // average.
        jo.addProperty("responseTime", respTime);
        jo.addProperty("totalCount", total.get());
        jo.addProperty("correctCount", correct.get());
        // Overwrites the result file named by the test case on every run.
        FileOutputStream output = new FileOutputStream(testCase.getResultFile());
        output.write(jo.toString().getBytes(StandardCharsets.UTF_8));
        output.close();
        clusterClient.close();
        // the cached member clients are shared; this program is their last user, so it closes them
        AuditDoipClientCacheUtil.closeAll();
    }

    /**
     * Builds Update requests whose attributes are the serialized CreateDOLParam plus address, dol
     * and clientId.
     */
    public void createDOL() throws Exception {

        DoipMessageTestCase testCase = new DoipMessageTestCase() {
            @Override
            public DoipMessage getTestCase(int i) {
                DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
                builder.createRequest(config.bdoId, BasicOperations.Update.getName());
                DoipMessage msg = builder.create();
                CreateDOLParam param = new CreateDOLParam();
                param.entranceDOL = "tcp://127.0.0.1:21035";
                param.spaceDOL = "abcdefghijklmn";
                // Appending the index makes each originalId, and hence each DOL, distinct within a
                // run.
                param.originalId = config.testOriginalIdPrefix + "/" + i;
                param.dol = param.calculateDOL();
                // Serializing the whole param copies dol, spaceDOL, originalId and entranceDOL
                // into the attributes; nextDOL is null, and Gson omits null fields by default.
                msg.header.parameters.attributes = JsonParser.parseString(new Gson().toJson((param))).getAsJsonObject();
                msg.header.parameters.attributes.addProperty("address", param.dol);
                msg.header.parameters.attributes.addProperty("dol", param.dol);
                msg.header.parameters.attributes.addProperty("clientId", config.clientId);
                return msg;
            }

            @Override
            public String getResultFile() {
                return "./result-case0.txt";
            }
        };
        runTestCase(config.totalCount, config.threadCount, testCase);
    }

    /**
     * Derives the same DOLs as createDOL for a given prefix and index, so a retrieve run after a
     * create run with the same testOriginalIdPrefix and totalCount asks for the objects that run
     * wrote.
     */
    public void retrieveDOL() throws Exception {

        DoipMessageTestCase testCase = new DoipMessageTestCase() {
            @Override
            public DoipMessage getTestCase(int i) {
                DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
                builder.createRequest(config.bdoId, BasicOperations.Retrieve.getName());
                CreateDOLParam param = new CreateDOLParam();
                param.entranceDOL = "tcp://127.0.0.1:21035";
                param.spaceDOL = "abcdefghijklmn";
                param.originalId = config.testOriginalIdPrefix + "/" + i;
                param.dol = param.calculateDOL();
                builder.addAttributes("originalId", param.originalId);
                builder.addAttributes("address", param.dol);
                builder.addAttributes("dol", param.dol);
                builder.addAttributes("clientId", config.clientId);
                return builder.create();
            }

            @Override
            public String getResultFile() {
                return "./result-case1.txt";
            }
        };
        runTestCase(config.totalCount, config.threadCount, testCase);
    }

}
