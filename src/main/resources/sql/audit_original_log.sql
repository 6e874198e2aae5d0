-- The table OriginalAuditDB writes (auditLogTableName in originalDBConfig); PostgreSQL.
CREATE TABLE IF NOT EXISTS audit_original_log (
    req_hash     text,
    req_msg      text,
    resp_hash    text,
    resp_msg     text,
    protocal_msg text,
    create_time  timestamp
);
