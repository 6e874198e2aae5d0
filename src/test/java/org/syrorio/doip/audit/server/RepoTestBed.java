/*
 * Assembles a throwaway environment of a temporary directory of JSON config files, one free TCP
 * port reserved per repository name, and an AuditIrpServer. The router's extraConfig holds one
 * record per repository (address, version, doId) and, when one is given, the audit repository
 * entry. Repositories are then launched one at a time through start, which writes their config
 * into the same directory and runs AuditedRepositoryMain on the reserved port; add takes servers
 * built elsewhere. close stops every collected server and then the router, so a try-with-resources
 * block tears the whole bed down.
 */
package org.syrorio.doip.audit.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.endpoint.doipServer.DoipServer;
import org.zz.gmhelper.SM2KeyPair;

/** For tests: an IRP router on a free port that knows the given repositories, and the repositories started through AuditedRepositoryMain. */
public class RepoTestBed implements AutoCloseable {
    public final File dir;
    public final String routerURI;
    /**
     * Filled in the constructor before any record is built, because url reads from it. A name not
     * passed to the constructor has no entry, and url then yields an address ending in "null".
     */
    final Map<String, Integer> ports = new HashMap<>();
    /**
     * Every server started or added, stopped by close in insertion order.
     */
    final List<DoipServer> servers = new ArrayList<>();
    final AuditIrpServer router;

    /** auditRepo: the repository whose object auditRepo + "/log" receives the logs (or null). */
    public RepoTestBed(String auditRepo, String... repoNames) throws Exception {
        dir = Files.createTempDirectory("repotestbed").toFile();
        JsonObject records = new JsonObject();
        for (String name : repoNames) {
            // Ports are reserved before the records are built, so each record's address is the
            // port the repository will later listen on.
            ports.put(name, freePort());
            JsonObject record = new JsonObject();
            record.addProperty("address", url(name));
            record.addProperty("version", "2.1");
            record.addProperty("doId", name);
            records.add(name, record);
        }
        JsonObject extra = new JsonObject();
        extra.add("records", records);
        // auditRepo must be one of repoNames, since url looks up its port in ports.
        if (auditRepo != null) {
            JsonObject repo = new JsonObject();
            repo.addProperty("auditDoid", auditDoid(auditRepo));
            repo.addProperty("auditUrl", url(auditRepo));
            extra.add("auditRepo", repo);
        }
        // The router gets its own free port, picked after all repository ports.
        routerURI = "tcp://127.0.0.1:" + freePort();
        // The router's config has repo name "router", audit type None and no keys; write stores it
        // as router.json in dir.
        router = AuditIrpServerMain.start(write("router", config("router", AuditType.None, extra, null)));
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the operating system pick an unused port. The socket closes on
        // return, so the port is only known to be free at that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static String auditDoid(String auditRepo) {
        return auditRepo + "/log";
    }

    public String url(String repoName) {
        return "tcp://127.0.0.1:" + ports.get(repoName);
    }

    public EndpointConfig config(String repoName, AuditType type, JsonObject extra, SM2KeyPair keys) {
        EndpointConfig config = new EndpointConfig();
        config.routerURI = routerURI;
        config.repoName = repoName;
        config.auditType = type;
        // A null extra becomes an empty object, so the serialized config always has an
        // extraConfig.
        config.extraConfig = extra == null ? new JsonObject() : extra;
        // Without keys, both key fields keep EndpointConfig's defaults.
        if (keys != null) {
            config.publicKey = keys.getPublicKeyStr();
            config.privateKey = keys.getPrivateKeyStr();
        }
        return config;
    }

    String write(String name, EndpointConfig config) throws IOException {
        File f = new File(dir, name.replace('/', '_') + ".json");
        // Gson writes every serializable field of the config, and the returned path is what the
        // Main classes are started with.
        Files.writeString(f.toPath(), new Gson().toJson(config));
        return f.getPath();
    }

    /** Starts AuditedRepositoryMain with a config file for repoName, on repoName's port. */
    public void start(String repoName, String kind, AuditType type, JsonObject extra, SM2KeyPair keys) throws Exception {
        // The started server is kept for close. kind is passed to AuditedRepositoryMain unchanged,
        // and the URL is the port reserved in the constructor.
        servers.add(AuditedRepositoryMain.start(write(repoName, config(repoName, type, extra, keys)), kind, url(repoName)));
    }

    public void add(DoipServer server) {
        servers.add(server);
    }

    @Override
    public void close() {
        // Servers are stopped before the router.
        for (DoipServer server : servers)
            server.stop();
        router.stop();
    }
}
