/*
 * Reads an EndpointConfig from a JSON file, builds a repository handler of the requested kind,
 * wraps it in an AuditRequestHandler with an SM2 signer and the audit settings from
 * irpClient.getAuditConfig(), and starts a DOIP server on one listener. The IRP client is made
 * first because the byte, http and db handlers take it, and the audit config it returns also gives
 * the DOID that the "simple" storage is seeded with before the server starts. The started server
 * is returned to the caller.
 */
package org.syrorio.doip.audit.server;

import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.config.FileStorage;
import org.syrorio.doip.audit.writer.ConfigurableAuditConfig;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.dbrepo.DBRepoHandler;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.doipServer.DoipServer;
import org.syrorio.doip.endpoint.doipServer.DoipServerImpl;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.doip.httprepo.HttpRepoHandler;
import org.syrorio.doip.implementation.DoStorage;
import org.syrorio.doip.implementation.DoStorageRocksDBImpl;
import org.syrorio.doip.implementation.SimpleRepositoryHandler;
import org.syrorio.doip.sbyterepo.ByteRepoHandler;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

/**
 * Serves one repository handler, wrapped in AuditRequestHandler, on one DOIP listener:
 * {@code <config.json> <byte|http|db|simple> [listener url, default tcp://127.0.0.1:2051]}.
 * The config is an EndpointConfig: the handler registers its objects at the IRP router routerURI
 * under repoName (the service id), the audit repository comes from the router, the audit type from
 * auditType. "simple" stores plain digital objects (an audit repository: its object auditDoid is
 * made at start and takes the logs as updates).
 */
public class AuditedRepositoryMain {
    static Logger LOGGER = LogManager.getLogger(AuditedRepositoryMain.class);

    public static void main(String[] args) throws Exception {
        // With fewer than two arguments only the usage line is printed and nothing starts; the
        // third argument is optional.
        if (args.length < 2) {
            System.out.println("usage: AuditedRepositoryMain <config.json> <byte|http|db|simple> [tcp://127.0.0.1:2051]");
            return;
        }
        // The default listener is TCP on the loopback address at
        // EndpointConfig.defaultDOIPServerPort.
        start(args[0], args[1], args.length > 2 ? args[2] : "tcp://127.0.0.1:" + EndpointConfig.defaultDOIPServerPort);
    }

    public static DoipServer start(String configPath, String kind, String listenerUrl) throws InterruptedException {
        EndpointConfig config = new FileStorage(new File(configPath).getAbsolutePath()).loadAsEndpointConfig();
        AuditIrpClient irpClient = new AuditIrpClient(config);
        // The audit config from the router is wrapped so its audit DOID and audit type can be read
        // below and passed on to AuditRequestHandler.
        ConfigurableAuditConfig auditConfig = new ConfigurableAuditConfig(irpClient.getAuditConfig());
        // The service id is repoName, and the only listener is listenerUrl with protocol version
        // "2.1".
        DoipServiceInfo info = new DoipServiceInfo(config.repoName, null, EndpointConfig.defaultRepoType,
                List.of(new DoipListenerConfig(listenerUrl, "2.1")));
        RepositoryHandler handler;
        // kind must match one of the four names exactly, case included; any other string throws
        // IllegalArgumentException before a key pair is made or a server is created.
        switch (kind) {
            case "byte":
                handler = new ByteRepoHandler(irpClient, config.repoName);
                break;
            case "http":
                handler = new HttpRepoHandler(irpClient, config.repoName);
                break;
            case "db":
                handler = new DBRepoHandler(irpClient, config.repoName);
                break;
            case "simple":
                DoStorage storage = new DoStorageRocksDBImpl();
                String auditDoid = auditConfig.getAuditDoid();
                // The audit object is stored only when the config names one and the storage does
                // not already hold it, so an existing object is left as it is across restarts.
                if (auditDoid != null && storage.getDoByID(auditDoid) == null)
                    storage.storeDo(new DigitalObject(auditDoid, DoType.DO));
                handler = new SimpleRepositoryHandler(info, storage);
                break;
            default:
                throw new IllegalArgumentException("unknown repository kind: " + kind);
        }
        // Both keys must be set for them to be reused; the whole config is turned into JSON and
        // read back as a key pair. Otherwise a new random SM2 pair is made on each start, so the
        // logged owner key changes from run to run.
        SM2KeyPair keyPair = config.publicKey != null && config.privateKey != null
                ? SM2KeyPair.fromJson(new Gson().toJson(config)) : SM2Util.generateSM2KeyPair();
        DoipServer server = DoipServerImpl.createDoipServer(info);
        // Every request reaches the inner handler only through AuditRequestHandler, which gets the
        // signer and the audit config.
        server.setRequestHandler(new AuditRequestHandler(info, handler, new SM2Signer(keyPair), auditConfig));
        server.start();
        LOGGER.info(kind + " repository " + config.repoName + " on " + listenerUrl + ", audit " + auditConfig.getAuditType()
                + ", owner key " + keyPair.getPublicKeyStr());
        return server;
    }
}
