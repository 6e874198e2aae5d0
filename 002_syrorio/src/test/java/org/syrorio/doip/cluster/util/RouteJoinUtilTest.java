package org.syrorio.doip.cluster.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.cluster.callback.CookieJSResultCallback;
import org.syrorio.doip.cluster.entity.DDOEntity;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.sc.bean.RouteInfo;

public class RouteJoinUtilTest {
    static final DDOEntity DDO = new DDOEntity(JsonParser.parseString("{bdwType:'DDO', bdoList:['bdo/a','bdo/b'],"
            + " bcoId:'bco', appendixes:{bco:{accessRules:{routeInfo:{}}}}}").getAsJsonObject(), null);

    static String[] route(RouteInfo routeInfo) throws Exception {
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
        routeInfo.param = "header.attributes.key";
        // the hash of "\"k1\"" picks the member
        assertArrayEquals(new String[]{Math.floorMod("\"k1\"".hashCode(), 2) == 0 ? "bdo/a" : "bdo/b"}, route(routeInfo));
    }

    @Test
    public void routeByUnknownFunctionGivesNoTargets() throws Exception {
        RouteInfo routeInfo = new RouteInfo();
        routeInfo.funcName = "noSuchFunction";
        assertNull(route(routeInfo));
    }
}
