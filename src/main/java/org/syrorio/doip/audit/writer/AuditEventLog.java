package org.syrorio.doip.audit.writer;

/**
 * Field names become the JSON keys written by AuditLog.asJson.
 */
public class AuditEventLog extends AuditLog {
  // map_info -> msg_type
  String eventType;
  long timestamp;
  // irp instance id
  String instance_id;
  // 日志类型，irp/doip
  String type;
  // operation target
  String target;
  String status;

  String metadata;

  // type 和 metadata的摘要hash
  String hash;
}
