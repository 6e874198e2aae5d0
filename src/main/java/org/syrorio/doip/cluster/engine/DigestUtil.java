/*
 * Maps an address string to one or more cluster member indices by MD5 hashing and per-member
 * weights. There are three schemes: straw (largest weighted hash wins), uniform (a hashed point on
 * a line of cumulative weights, retried until picks differ) and tree (a weighted binary descent).
 * Each scheme hashes the address with an index, try count or node label appended. md5Int and
 * md5Double feed all three, so equal inputs give equal picks. nextInt alone draws from the shared
 * SecureRandom.
 */
package org.syrorio.doip.cluster.engine;

import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

public class DigestUtil {
    SecureRandom random = new SecureRandom();

    public int nextInt(int n){
       return  random.nextInt(n);
    }

    public String md5Hex(String str) {
        return DigestUtils.md5Hex(str);
    }

    /**
     * Packs the first four MD5 digest bytes big-endian into an int, then takes its absolute value.
     */
    public int md5Int(String str) {
        byte[] digest = DigestUtils.md5(str);
        return Math.abs(((digest[0] & 0xFF) << 24) | ((digest[1] & 0xFF) << 16) | ((digest[2] & 0xFF) << 8) | (digest[3] & 0xFF));
    }

    /**
     * Keeps the low 16 bits of the hash as a fraction in [0, 1) for a non-negative hash; e.g.
     * 70000 % 65536 = 4464, and 4464 / 65536 ≈ 0.068.
     */
    public double md5Double(String str) {
        int uint32 = md5Int(str);
        int N = 1 << 16;
        return (double) (uint32 % N) / N;
    }

    /**
     * Each member i draws md5Int(address + i) scaled by weights[i]; the number members with the
     * largest products are returned, largest first.
     */
    public int[] locateByStraw(String address, int clusterMemberSize, int number, double[] weights) {

        assert weights.length == clusterMemberSize;
        int[] ids = new int[number];
        // The queue is a max-heap on dValue, so the members with the largest weighted hash (the
        // longest straws) are polled first.
        PriorityQueue<DoubleInt> priorityQueue = new PriorityQueue<>(clusterMemberSize, Comparator.comparingDouble(o -> -o.dValue));
        for (int i = 0; i < clusterMemberSize; i++) {
            double hashToInt = md5Int(address + i) * weights[i];
            priorityQueue.offer(new DoubleInt(hashToInt, i));
        }
        for (int i = 0; i < number; i++) {
            ids[i] = priorityQueue.poll().iValue;
        }
        return ids;
    }

    /**
     * Returns number distinct member indices, each picked with weight-proportional odds by the
     * private overload below.
     */
    public int[] locateByUniform(String address, int clusterMemberSize, int number, double[] weights) {

        assert weights.length == clusterMemberSize && number <= clusterMemberSize;
        Set<Integer> ids = new HashSet<>();
        int[] idArray = new int[number];
        int id = 0;
        // Each pick must differ from earlier ones; each retry hashes the address with its try
        // number appended. After more than 10 colliding tries the lowest unused index is taken
        // instead, so the loop always ends.
        for (int i = 0; i < number; i++) {
            int nextTryCount = 0;
            do {
                id = locateByUniform(nextTryCount == 0 ? address : address + nextTryCount, clusterMemberSize, weights);
                if (++nextTryCount > 10) {
                    for (int j = 0; j < clusterMemberSize; j++) {
                        if (!ids.contains(j)) {
                            id = j;
                            break;
                        }
                    }
                    break;
                }
            } while (ids.contains(id));
            ids.add(id);
            idArray[i] = id;
        }
        return idArray;
    }

    /**
     * Returns the member whose cumulative-weight interval holds the hashed point. E.g. weights
     * {1,2,1} and a fraction of 0.5 give point 2: the total drops 4→3→1, so member 1 is returned,
     * since it covers (1,3].
     */
    private int locateByUniform(String address, int clusterMemberSize, double[] weights) {
        double totalWeight = 0;
        for (int i = 0; i < clusterMemberSize; i++) {
            totalWeight += weights[i];
        }
        double vnodeIdInDouble = md5Double(address) * totalWeight;
        int nodeId = weights.length;
        // walk down from the last member until the hashed position lies above the remaining
        // cumulative weight; a position of 0 ends at the first member
        while (nodeId > 0 && vnodeIdInDouble <= totalWeight) {
            totalWeight -= weights[--nodeId];
        }
        return nodeId;
    }

    private static class DoubleInt {
        double dValue;
        int iValue;

        DoubleInt(double dValue, int iValue) {
            this.dValue = dValue;
            this.iValue = iValue;
        }
    }

    /**
     * Descends from the root, at each inner node going left with probability
     * leftWeight/nodeWeight, hashed on address plus the node label. Going right adds the left leaf
     * count, so the leaf reached is the member index. E.g. weights {1,1,2}: the root ratio is 2/4,
     * so pos ≥ 0.5 gives member 2. A single member returns 0 without hashing.
     */
    public int locateByTree(String address, int clusterMemberSize, double[] weights) {

        assert weights.length == clusterMemberSize;

        TreeNode root = createTree(weights);

        int node = 0;
        for (TreeNode k = root; k.level != 0; ) {
            double pos = md5Double(address + k.label);
            if (pos < k.leftChild.weight / k.weight) {
                k = k.leftChild;
            } else {
                node += k.leftChild.leafCount;
                k = k.rightChild;
            }
        }
        return node;
    }

    /**
     * Starts with the height ceil(log2(n)) over the full index range.
     */
    private TreeNode createTree(double[] weights) {
        int nodeCount = weights.length;
        return createTree("", log2(nodeCount), weights, 0, nodeCount - 1);
    }

    /**
     * Fills the left subtree first with up to 2^(level-1) leaves. Left children get prefix "" and
     * right children prefix "1", and an inner node's label is prefix + "1" + level zeros. For
     * three weights the root is "100" with left node "10" over leaves 0 and 1. Its right child
     * collapses to the leaf for index 2.
     */
    private TreeNode createTree(String labelPrefix, int level, double[] weights, int start, int end) {

        int nodeCount = end - start + 1;
        if (nodeCount < 1 || level < 0) {
            return null;
        } else if (level == 0) {
            return new TreeNode(labelPrefix + '1', weights[start], level, 1);
        }

        int levelMaxNodeCount = pow2(level);
        int leftLeafCount = Math.min(levelMaxNodeCount / 2, nodeCount);
        TreeNode leftChild = createTree("", level - 1, weights, start, start + leftLeafCount - 1);
        // The right range starts just after the left one; when nothing is left for it, the left
        // subtree stands in for this node.
        TreeNode rightChild = createTree("1", level - 1, weights, start + leftLeafCount, end);
        if (rightChild == null) {
            return leftChild;
        }

        StringBuilder labelStringBuilder = new StringBuilder(labelPrefix);
        labelStringBuilder.append('1');
        for (int i = 0; i < level; i++) {
            labelStringBuilder.append('0');
        }

        assert (leftChild != null);

        TreeNode thisNode = new TreeNode(labelStringBuilder.toString(),
                leftChild.weight + rightChild.weight,
                level,
                leftChild.leafCount + rightChild.leafCount);
        thisNode.leftChild = leftChild;
        thisNode.rightChild = rightChild;
        return thisNode;
    }

    /**
     * A node's weight and leafCount sum those of its children; leaves have level 0, which ends the
     * descent in locateByTree.
     */
    private static class TreeNode {
        TreeNode leftChild;
        TreeNode rightChild;
        String label;
        double weight;
        int level;
        int leafCount;

        TreeNode(String label, double weight, int level, int leafCount) {
            this.label = label;
            this.weight = weight;
            this.level = level;
            this.leafCount = leafCount;
        }
    }

    /**
     * Ceiling base-2 logarithm: the exponent of the smallest power of two at or above num; 5 gives
     * 3, 1 gives 0, and below 1 gives -1.
     */
    public int log2(int num) {
        if (num < 1) {
            return -1;
        }
        int power = 1;
        int result = 0;
        while (power < num) {
            power *= 2;
            result++;
        }
        return result;
    }

    /**
     * Returns 2^x by repeated doubling, or -1 for negative x.
     */
    public int pow2(int x) {
        if (x < 0) {
            return -1;
        }
        int power = 1;
        while (--x >= 0) {
            power *= 2;
        }
        return power;
    }
}
