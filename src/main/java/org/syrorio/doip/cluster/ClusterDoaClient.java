/*
 * Routes each DOIP client operation to a DoipClusterClient chosen by the target id, creating one
 * client per distinct id on first use and reusing it afterwards. Each overridden operation looks
 * up the client for the id it targets and passes the arguments and callback through unchanged, so
 * replies reach the caller's callback directly from that client. All clients share the one
 * EndpointConfig passed in at construction.
 */
package org.syrorio.doip.cluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.cluster.client.DoipClusterClient;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

@Deprecated
public class ClusterDoaClient extends DoipClientImpl {
  AuditIrpClient irsClient;
  Map<String, DoipClusterClient> bdoClients;
  Map<String, String> repoIDToUrl;
  EndpointConfig routerConfig;
  private final String clientDoid;

  public ClusterDoaClient(String clientDoid, EndpointConfig config) {
    irsClient = new AuditIrpClient(config);
    bdoClients = new ConcurrentHashMap<>();
    repoIDToUrl = new ConcurrentHashMap<>();
    this.routerConfig = config;
    this.clientDoid = clientDoid;
  }

  @Override
  public void hello(String id, DoipMessageCallback cb) {
    createOrGetClusterClient(id).hello(id, cb);
  }

  @Override
  public void listOperations(String id, DoipMessageCallback cb) {
    createOrGetClusterClient(id).listOperations(id, cb);
  }

  @Override
  public void retrieve(String id, String element, boolean includeElementData, DoipMessageCallback cb) {
    createOrGetClusterClient(id).retrieve(id, element, includeElementData, cb);
  }

  @Override
  public void create(String targetDOIPServiceID, DigitalObject digitalObject, DoipMessageCallback cb) {
    createOrGetClusterClient(targetDOIPServiceID).create(targetDOIPServiceID, digitalObject, cb);
  }

  @Override
  public void update(DigitalObject digitalObject, DoipMessageCallback cb) {
    // Routes by the object's own id, so a null digitalObject throws NullPointerException before
    // any client is chosen.
    createOrGetClusterClient(digitalObject.id).update(digitalObject, cb);
  }

  @Override
  public void delete(String id, DoipMessageCallback cb) {
    createOrGetClusterClient(id).delete(id, cb);
  }

  @Override
  public void search(String id, SearchParameter sp, DoipMessageCallback cb) {
    createOrGetClusterClient(id).search(id, sp, cb);
  }

  /**
   * The containsKey/put pair is not atomic on the ConcurrentHashMap alone; synchronizing stops two
   * threads from building two clients for the same new id. Entries are never removed, so the map
   * grows with every distinct id.
   */
  public synchronized DoipClusterClient createOrGetClusterClient(String bdoid) {
    if (!bdoClients.containsKey(bdoid)) {
      bdoClients.put(bdoid, new DoipClusterClient(bdoid, routerConfig));
    }
    return bdoClients.get(bdoid);
  }
}
