/*
 * One audit record: time, object id, endpoints, status, operation, hashes and type.
 */
package org.syrorio.doip.audit;

public class AuditLog {
  long timestamp;
  String doid;
  String client;
  String server;
  String status_code;
  String op;
  String request_hash, response_hash;
  // optional
  String doType;
}
