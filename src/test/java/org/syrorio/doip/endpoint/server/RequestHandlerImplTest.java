/*
 * Checks that RequestHandlerImpl turns a null reply from the repository handler into an
 * UnKnownError message that keeps the request's id.
 */
package org.syrorio.doip.endpoint.server;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;

public class RequestHandlerImplTest {
  @Test
  public void nullReplyBecomesAnError() {
    // A dynamic proxy whose every method returns null, so every handler call, Hello included,
    // yields no message.
    RepositoryHandler silent = (RepositoryHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{RepositoryHandler.class}, (proxy, method, args) -> null);
    DoipMessage request = new DoipMessageFactory.DoipMessageBuilder()
        .createRequest("86.5000.470/doip.any", BasicOperations.Hello.getName()).create();
    // The first argument is null; the reply still has to carry the same requestID as the request.
    DoipMessage reply = new RequestHandlerImpl(silent).onRequest(null, request);
    assertEquals(DoipResponseCode.UnKnownError, reply.header.parameters.response);
    assertEquals(request.requestID, reply.requestID);
  }
}
