package org.syrorio.doip.cluster.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DigestUtilTest {
    final DigestUtil util = new DigestUtil();

    @Test
    public void placementFollowsTheWeights() {
        // The asserts hold for each of twenty addresses, so the weights decide the pick rather
        // than one lucky hash.
        for (int i = 0; i < 20; i++) {
            String address = "bdo" + i;
            // the longest straw wins
            assertEquals(1, util.locateByStraw(address, 2, 1, new double[]{1, 1000})[0]);
            // the second pick is drawn again by weight, not the lowest free member
            int[] two = util.locateByUniform(address, 5, 2, new double[]{1, 1, 1, 1000, 1000});
            // Sorted because the order of the two picks is not part of the rule.
            Arrays.sort(two);
            assertArrayEquals(new int[]{3, 4}, two);
            // a member of weight 0 is never picked, and every index is in range
            assertEquals(0, util.locateByTree(address, 2, new double[]{1, 0}));
            assertEquals(2, util.locateByTree(address, 3, new double[]{0, 0, 1}));
        }
        // md5 of "bdo163845" scales to position 0, the first member's share
        assertArrayEquals(new int[]{0}, util.locateByUniform("bdo163845", 2, 1, new double[]{1, 1}));
    }

    @Test
    public void scriptRequestsKeepUnknownOperationIds() {
        // The constructor gets null; createRequest has to work without it.
        DoipMessageUtil messages = new DoipMessageUtil(null);
        // A bare name gains the 0.DOIP/Op. prefix, while a full id or an unknown one passes
        // through unchanged.
        assertEquals("0.DOIP/Op.Create", messages.createRequest("do", "Create").header.parameters.operation);
        assertEquals("0.DOIP/Op.Update", messages.createRequest("do", "0.DOIP/Op.Update").header.parameters.operation);
        assertEquals("myOp", messages.createRequest("do", "myOp").header.parameters.operation);
    }
}
