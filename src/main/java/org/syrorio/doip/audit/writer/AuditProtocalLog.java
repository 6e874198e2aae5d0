/*
 * Protocol-level audit record covering server, client, target object, operation, status and
 * message hashes. Its setters create the nested client and server holders on first use. A group
 * with no setter called stays null, and Gson by default leaves null fields out of asJson.
 */
package org.syrorio.doip.audit.writer;

public class AuditProtocalLog extends AuditLog {
  long time;
  String eventType;
  ServerInfo server;

  static class ServerInfo {
    // 服务端公钥
    String server_pubkey;
    // 服务端ip
    String server_ip;
    // 服务端doid
    String server_doid;
  }

  ClientInfo client;

  static class ClientInfo {
    String client_pubkey;
    String client_ip;
    String client_doid;
  }

  DoidInfo doid;

  static class DoidInfo {
    String do_prefix;
    String do_repo;
    String do_data_id;
  }

  String op;

  String status_code;
  String request_hash;
  String response_hash;

  /**
   * Every client and server setter follows this lazy pattern, so they can be called in any order.
   */
  public void setClientPubkey(String signer) {
    if (client == null) client = new ClientInfo();
    client.client_pubkey = signer;
  }

  public void setClientIP(String clientIP) {
    if (client == null) client = new ClientInfo();
    client.client_ip = clientIP;
  }

  public void setClientDoId(String clientDoId) {
    if (client == null) client = new ClientInfo();
    client.client_doid = clientDoId;
  }

  public void setServerPubkey(String signer) {
    if (server == null) server = new ServerInfo();
    server.server_pubkey = signer;
  }

  public void setServerIP(String serverIP) {
    if (server == null) server = new ServerInfo();
    server.server_ip = serverIP;
  }

  public void setServerDoId(String serverDoId) {
    if (server == null) server = new ServerInfo();
    server.server_doid = serverDoId;
  }
}
