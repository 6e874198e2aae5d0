/*
 * Exposes a DDO entity's member list and info to callers. Each accessor reads the entity's current
 * list again. A DDO counts as a cluster when it has at least one member, and setMembers always
 * throws.
 */
package org.syrorio.doip.cluster.engine;

import com.google.gson.JsonObject;

import java.util.List;

import org.syrorio.doip.cluster.entity.DDOEntity;

public class IdentifierUtil {
    DDOEntity ddoEntity;

    public IdentifierUtil(DDOEntity ddoEntity){
        this.ddoEntity = ddoEntity;
    }

    public String[] getMembers() {
        return ddoEntity.getBDOList();
    }

    /**
     * An index outside the list throws ArrayIndexOutOfBoundsException.
     */
    public String getMember(int index) {
        return ddoEntity.getBDOList()[index];
    }

    public int getMembersSize() {
        return ddoEntity.getBDOList().length;
    }

    public boolean isCluster(){
        return getMembersSize()>0;
    }

    public void setMembers(List<String> doipServers) {
        throw new IllegalStateException("StubOnly");
    }

    public JsonObject getDDOInfo(){
        return ddoEntity.getDdoInfo();
    }
}
