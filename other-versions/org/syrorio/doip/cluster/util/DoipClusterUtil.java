/*
 * Holds a list of server addresses and exposes it to Nashorn scripts as a NativeArray, together
 * with its size and whether a list is set at all.
 */
package org.syrorio.doip.cluster.util;

import org.openjdk.nashorn.internal.objects.NativeArray;

public class DoipClusterUtil {
    public String[] doipServers;

    public Object getMembers() {
        // Without a list, scripts get an empty array rather than null.
        if (doipServers == null) return new NativeArray();
        NativeArray narray = new NativeArray();
        for (int i = 0; i < doipServers.length; i++) {
            NativeArray.push(narray, doipServers[i]);
        }
        return narray;
    }
    public String getMember(int i){
        return doipServers[i];
    }

    public int getMembersSize() {
        if (doipServers != null) return doipServers.length;
        // Reports 1, not 0, when no list is set.
        return 1;
    }

    public boolean isCluster() {
        // Only checks that the array is set; an empty array still counts as a cluster.
        if (doipServers != null) return true;
        return false;
    }
}
