/*
 * Tests the routing, join and weighted placement helpers without any network. route runs
 * RouteJoinUtil.route on a Retrieve request with attribute key k1 against a fixed two-member DDO
 * whose BCO has an empty routeInfo, and waits for the callback result for up to 10 seconds. The
 * join test feeds a single callback from four threads at once and checks the summed body. The last
 * test checks RouteUtil's straw, tree and uniform placement on fixed inputs.
 */
package org.syrorio.doip.cluster.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.cluster.callback.CookieJSResultCallback;
import org.syrorio.doip.cluster.callback.DDOClusterDoipInvocationCallback;
import org.syrorio.doip.cluster.entity.DDOEntity;
import org.syrorio.doip.cluster.entity.DoipInvocation;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.bean.RouteInfo;

public class RouteJoinUtilTest {
    /**
     * The DDOEntity is built straight from JSON, with the BCO given inline under appendixes and a
     * null second argument. The member order bdo/a, bdo/b fixes indices 0 and 1.
     */
    static final DDOEntity DDO = new DDOEntity(JsonParser.parseString("{bdwType:'DDO', bdoList:['bdo/a','bdo/b'],"
            + " bcoId:'bco', appendixes:{bco:{accessRules:{routeInfo:{}}}}}").getAsJsonObject(), null);

    static String[] route(RouteInfo routeInfo) throws Exception {
        // route reports through a callback, so the future waits for it. If the callback is never
        // called, get throws TimeoutException after 10 seconds.
        CompletableFuture<String[]> targets = new CompletableFuture<>();
        RouteJoinUtil.route(new DoipMessageFactory.DoipMessageBuilder().createRequest("ddo", "0.DOIP/Op.Retrieve")
                        .addAttributes("key", "k1").create(), new EndpointConfig(), routeInfo, DDO.getEngineUtil(),
                new CookieJSResultCallback<String[]>(new HashMap<>()) {
                    @Override
                    public void onResult(String[] result) {
                        targets.complete(result);
                    }
                });
        return targets.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void routeByJsonPropertyHash() throws Exception {
        RouteInfo routeInfo = new RouteInfo();
        routeInfo.useDefault = RouteInfo.DefaultRoute.byJsonPropHash;
        // The route parameter is a path into the request message, here the key attribute whose
        // value is k1.
        routeInfo.param = "header.attributes.key";
        // the hash of "\"k1\"" picks the member
        assertArrayEquals(new String[]{Math.floorMod("\"k1\"".hashCode(), 2) == 0 ? "bdo/a" : "bdo/b"}, route(routeInfo));
    }

    @Test
    public void routeByUnknownFunctionGivesNoTargets() throws Exception {
        RouteInfo routeInfo = new RouteInfo();
        routeInfo.funcName = "noSuchFunction";
        // An unknown function name yields a null target list rather than an exception.
        assertNull(route(routeInfo));
    }

    @Test
    public void joinKeepsEveryReplyArrivingConcurrently() throws Exception {
        // The callback is given threads * each, that is 4000000, as the number of replies it
        // expects, and the joined body must equal that total.
        int threads = 4, each = 1000000;
        DoipMessage request = new DoipMessageFactory.DoipMessageBuilder().createRequest("ddo", "0.DOIP/Op.Hello").create();
        DoipInvocation reply = new DoipInvocation("bdo", request, new DoipMessageFactory.DoipMessageBuilder()
                .createResponse(DoipResponseCode.Success, request).setBody("1".getBytes()).create());
        // The add join sums the reply bodies. Each body is 1, so the sum equals the reply count
        // and is printed as a double, as in 4000000.0.
        JoinInfo sum = new JoinInfo();
        sum.useDefault = JoinInfo.DefaultJoin.add;
        CompletableFuture<DoipMessage> joined = new CompletableFuture<>();
        DDOClusterDoipInvocationCallback collector = new DDOClusterDoipInvocationCallback(null, null, null, request,
                joined::complete, threads * each, null, sum, null);
        // All workers wait on the latch, so their onResult calls overlap rather than run one after
        // another.
        CountDownLatch start = new CountDownLatch(1);
        ExecutorService replies = Executors.newFixedThreadPool(threads);
        for (int t = 0; t < threads; t++)
            replies.execute(() -> {
                try {
                    start.await();
                } catch (InterruptedException ignored) {
                }
                for (int i = 0; i < each; i++)
                    collector.onResult(reply);
            });
        start.countDown();
        // shutdown lets the queued work finish. The test waits on the joined future, not on the
        // pool.
        replies.shutdown();
        // A lost update in the concurrent join gives a smaller total, or no completion within 10
        // seconds.
        assertEquals(threads * each + ".0", joined.get(10, TimeUnit.SECONDS).body.getDataAsJsonString());
    }

    @Test
    public void weightedPlacementUsesEveryMemberByWeight() {
        // These RouteUtil methods return a single index, unlike the array-returning DigestUtil
        // variants.
        RouteUtil util = new RouteUtil();
        Set<Integer> straws = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            straws.add(util.locateByStraw("bdo" + i, 3, new double[]{1, 1, 1}));
            // a member of weight 0 is never picked
            assertEquals(0, util.locateByTree("bdo" + i, 2, new double[]{1, 0}));
            assertEquals(2, util.locateByTree("bdo" + i, 3, new double[]{0, 0, 1}));
        }
        // With equal weights for three members, the 20 addresses must land on at least two
        // different members.
        assertTrue(straws.toString(), straws.size() > 1);
        // md5 of "bdo163845" scales to position 0, the first member's share
        assertEquals(0, util.locateByUniform("bdo163845", 2, new double[]{1, 1}));
    }
}
