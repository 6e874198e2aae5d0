package org.syrorio.doip.cluster.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Picks a data node index for an address from per-node weights with one of three strategies. Each
 * gives the same index for the same address, node count and weights.
 */
public class RouteUtil {
    /*
     * straw:
     * string -> md5 Hash -> int (avoid overflow) -> straw * int -> index
     */
    /**
     * @param s hash target
     * @return hash value
     */
    private int md5Int(String s) {
        byte[] bytes = DigestUtils.md5(s);
        // Takes the first four digest bytes, big-endian, as an int.
        return Math.abs((bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF));
    }

    private double md5Double(String s) {
        int N = 65536;
        int intValue = md5Int(s);
        // Maps the hash onto a fraction: 70000 % 65536 = 4464, and 4464 / 65536 ≈ 0.068.
        return (double) (intValue % N) / N;
    }

    /**
     * route request to datanode/locations, use straw algorithm
     *
     * @param address           BDO id
     * @param clusterMemberSize amount of dataNodes
     * @param weights           straws
     * @return index of selected dataNode
     */
    public int locateByStraw(String address, int clusterMemberSize, double[] weights) {
        assert weights.length == clusterMemberSize;
        double maxHash = Double.NEGATIVE_INFINITY, hash;
        int maxi = -1;
        for (int i = 0; i < clusterMemberSize; i++) {
            // Appending the index gives each node its own draw for the same address, scaled by its
            // weight. Changing one node's weight only changes that node's product, so addresses
            // move only to or from that node.
            hash = md5Int(address + i) * weights[i];
            if (hash > maxHash) {
                maxHash = hash;
                maxi = i;
            }
        }
        // Stays -1 when clusterMemberSize is 0.
        return maxi;
    }

    /**
     * use partition algorithm, weight[index] prob to be target
     * <p>
     * string -> hash -> double [0,1] * (weight sum) -> index
     *
     * @param address           data Node's targeted id
     * @param clusterMemberSize total number of dataNode
     * @param weights           straws
     * @return selected partition's index
     */
    public int locateByUniform(String address, int clusterMemberSize, double[] weights) {
        assert weights.length == clusterMemberSize;
        double totalWeight = 0.0;
        for (int i = 0; i < clusterMemberSize; i++) {
            totalWeight += weights[i];
        }
        // The fraction scaled onto the weight sum, so it falls in [0, totalWeight).
        double hash = md5Double(address) * totalWeight;
        int index = weights.length;
        // Walks down from the last index, removing weights until the remaining sum is below the
        // hash. For weights [1,1,2] (sum 4) and hash 2.5 it stops at index 2, and hash 1.5 stops
        // at index 1, so index 2 covers (2,4].
        while (index > 0 && hash <= totalWeight) {
            totalWeight -= weights[--index];
        }
        return index;
    }

    /**
     * use balance binary search tree
     * <p>
     * string -> hash -> double [0,1] -> compare with left child's share of node weight -> target leaf -> index
     *
     * @param address           data Node's targeted id
     * @param clusterMemberSize total number of dataNode
     * @param weights           straws
     * @return return selected leaf's index
     */
    public int locateByTree(String address, int clusterMemberSize, double[] weights) {
        assert weights.length == clusterMemberSize;
        // The tree is rebuilt on every call.
        TreeNode treeNode = createTree(weights);
        int index = 0;
        while (treeNode.level != 0) {
            // Each inner node draws its own hash, seeded by its label.
            double hash = md5Double(address + treeNode.label);
            // Goes left with probability left weight / node weight.
            if (hash < treeNode.leftChild.weight / treeNode.weight) {
                treeNode = treeNode.leftChild;
            } else {
                // skip the leaves of the left subtree before descending right
                index += treeNode.leftChild.leafCount;
                treeNode = treeNode.rightChild;
            }
        }
        return index;
    }


    /**
     * create a balanced tree
     *
     * @param weights weights of data nodes
     * @return root of the tree
     */
    private TreeNode createTree(double[] weights) {
        int leafCount = weights.length;

        // balance tree with binary label
        return createTree("", log2(leafCount), weights, 0, leafCount - 1);
    }

    /**
     * recursively create tree
     *
     * @param labelPrefix prefix of node's label
     * @param level       tree's level
     * @param weights     weight of the leaves
     * @param left        left bound of the subtree
     * @param right       right bound of the subtree
     * @return sub tree
     */
    private TreeNode createTree(String labelPrefix, int level, double[] weights, int left, int right) {
        TreeNode leftTree, rightTree, thisNode;
        int size = right - left + 1;
        // An empty range or a negative level yields no subtree.
        if (size < 1 || level < 0) return null;
        if (level == 0) {
            return new TreeNode(labelPrefix + '1', weights[left], level, 1);
        }
        int x = pow2(level);
        // The left subtree takes up to 2^(level-1) leaves. For 5 weights, level log2(5) = 3 gives
        // a left side of min(4, 5) = 4 leaves and 1 leaf on the right.
        int leftSize = Math.min(x / 2, size);
        // generate left tree
        leftTree = createTree("", level - 1, weights, left, left + leftSize - 1);
        rightTree = createTree("1", level - 1, weights, left + leftSize, right);
        // nothing left for the right subtree: the left one stands in for this node
        if (rightTree == null) return leftTree;
        // The label is the prefix, '1', then one '0' per level. For example, prefix "1" at level 2
        // gives "1100".
        StringBuilder label = new StringBuilder(labelPrefix);
        label.append('1');
        for (int i = 0; i < level; i++) {
            label.append('0');
        }
        thisNode = new TreeNode(label.toString(), leftTree.weight + rightTree.weight, level, leftTree.leafCount + rightTree.leafCount);
        thisNode.leftChild = leftTree;
        thisNode.rightChild = rightTree;

        return thisNode;
    }


    /**
     * Smallest i with 2^i >= n: 5 gives 3, 1 gives 0, and n < 1 gives -1.
     */
    private int log2(int n) {
        if (n < 1) {
            return -1;
        }
        int x = 1, i = 0;
        while (x < n) {
            x *= 2;
            i++;
        }
        return i;
    }

    /**
     * 2^n for n >= 0, and -1 for negative n.
     */
    private int pow2(int n) {
        if (n < 0) return -1;
        int x = 1;
        while (--n >= 0) {
            x *= 2;
        }
        return x;
    }

    // binary tree data structure
    private static class TreeNode {
        /**
         * Seeds the node's hash in locateByTree.
         */
        String label;
        double weight; // like straw, root is sum, leaf is its own weight
        int level; // root is log2n, leaf is 0
        int leafCount; // leaf is 1
        TreeNode leftChild, rightChild;

        TreeNode(String label, double weight, int level, int leafCount) {
            this.label = label;
            this.weight = weight;
            this.level = level;
            this.leafCount = leafCount;
        }
    }

}
