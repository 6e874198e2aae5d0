package org.syrorio.doip.endpoint.server;

import com.google.gson.Gson;

import java.util.List;

import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.core.crypto.GlobalCertifications;
import org.syrorio.doip.core.crypto.signature.JWK;
import org.syrorio.doip.core.model.handleRecord.DoipServiceHandleRecord;

/** What a DOIP service says about itself: identifier, owner, listeners and public key. */
public class DoipServiceInfo {
  public String id;
  public String owner;
  public String type;
  public String serviceName;
  public String serviceDescription;
  public List<DoipListenerConfig> listeners;
  /** JWK JSON string of the service's public key. */
  public String publicKey;

  public DoipServiceInfo(String id, String owner, String type, List<DoipListenerConfig> listeners) {
    this.id = id;
    this.owner = owner;
    this.type = type;
    this.listeners = listeners;
  }

  /** The handle record of this service; the info travels as JSON under the DOIPServiceInfo type. */
  public DoipServiceHandleRecord toServiceHandleRecord() {
    // The key in use is published when one is loaded; otherwise publicKey keeps its earlier value.
    if (GlobalCertifications.localKeypair != null) {
      publicKey = JWK.toJson(GlobalCertifications.localKeypair.getPublic());
    }
    DoipServiceHandleRecord hr = new DoipServiceHandleRecord();
    hr.handle = id;
    // Serialized after publicKey is set, so the JSON carries it. The whole info, listeners
    // included, is stored as one value.
    hr.handleValues.addProperty(DoType.DOIPServiceInfo.getName(), new Gson().toJson(this));
    return hr;
  }
}
