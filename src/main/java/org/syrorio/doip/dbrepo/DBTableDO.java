/*
 * Builds digital objects that describe a database table, and the DOIP request messages sent about
 * them. createDO packs connection details into string attributes of a new object. retrieveMsg and
 * helloMsg each use a fresh builder to make a request aimed at the given doid.
 */
package org.syrorio.doip.dbrepo;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.operations.BasicOperations;

public class DBTableDO extends DigitalObject {
  static DoipMessageFactory factory = new DoipMessageFactory();

  public DBTableDO(String id, DoType type) {
    super(id, type);
  }

  public static DBTableDO createDO(String url, String tableName, String userName, String password) {
    // The object is created with a null id and type DoType.DO, so it carries no identifier of its
    // own.
    DBTableDO digitalObject = new DBTableDO(null, DoType.DO);
    digitalObject.addAttribute("url", url);
    digitalObject.addAttribute("tableName", tableName);
    digitalObject.addAttribute("userName", userName);
    digitalObject.addAttribute("password", password);
    return digitalObject;
  }

  /**
   * offset and count travel as request attributes beside the Retrieve operation name, e.g. offset
   * 20 and count 10 send those two numbers with the request.
   */
  public static DoipMessage retrieveMsg(String doid, int offset, int count) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createRequest(doid, BasicOperations.Retrieve.getName());
    builder.addAttributes("offset", offset);
    builder.addAttributes("count", count);
    return builder.create();
  }


  public static DoipMessage helloMsg(String doid) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createRequest(doid, BasicOperations.Hello.getName());
    return builder.create();
  }

}
