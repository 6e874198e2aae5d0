package org.syrorio.doip.audit.writer;

/**
 * Fields are serialised by name through AuditLog.asJson, including package-private ones like time,
 * so renaming a field changes its JSON key.
 */
public class AuditDOEventLog extends AuditLog {
    // map_info -> msg_type
    public String eventType;
    long time;

    static class TargetInfo {
        String prefix;
        String repo;
        String data_id;
    }

    static class DoidInfo {
        String do_prefix;
        String do_repo;
        String do_data_id;
    }

    // irp instance id
    public String instance_id;
    // 日志类型，irp/doip
    public String type;
    // client info：hash(公钥)
    public String user;
    // 操作的 DO binded_id
    public DoidInfo doid;
    // message的客户端类型，证书，访问地址，doid
    public String target;
    // state  code -> status
    public String status;
    // value
    public String metadata;
    // type 和 metadata的摘要hash
    public String hash;
    // log的摘要record_hash
    public String record_hash;
}
