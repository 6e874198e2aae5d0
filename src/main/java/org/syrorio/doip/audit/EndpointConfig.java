/*
 * Settings holder for an endpoint: router URI, repository name, key pair, audit type and extra
 * JSON, with static defaults for port and repository type.
 */
package org.syrorio.doip.audit;

import com.google.gson.JsonObject;

import org.syrorio.doip.audit.writer.AuditType;

public class EndpointConfig {
    public static int defaultDOIPServerPort = 2051;
    public static String defaultRepoType = "AutoAuditRepo";
    public String routerURI;
    public String repoName;
    public String publicKey;
    public String privateKey;
    public AuditType auditType;
    public JsonObject extraConfig;
}
