/*
 * Callback interface that lets outside code add to or override each DefaultAuditHandler response
 * by working on the handler's builder before the message is created.
 */
package org.syrorio.doip.audit.server;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory.DoipMessageBuilder;

public interface DefaultRepoHandlerInjector {
  void injectHello(DoipMessage request, DoipMessageBuilder builder);

  void injectListOps(DoipMessage request, DoipMessageBuilder builder);

  void injectCreate(DoipMessage request, DoipMessageBuilder builder);

  void injectUpdate(DoipMessage request, DoipMessageBuilder builder);

  void injectRetrieve(DoipMessage request, DoipMessageBuilder builder);

  void injectDelete(DoipMessage request, DoipMessageBuilder builder);
}
