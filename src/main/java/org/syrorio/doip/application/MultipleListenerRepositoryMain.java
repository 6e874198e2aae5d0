/*
 * Starts a DOIP repository that listens on UDP, TCP and TLS at once and stores digital objects
 * through a SimpleRepositoryHandler backed by DoStorageRocksDBImpl. main reads multi_config.json,
 * falling back to the defaults in this class and saving them when the file is absent or has no
 * listeners. Settings from a loaded file overwrite GlobalConfigurations first, because init then
 * loads keys and sets up the general IRP client from those globals. The service is registered or
 * re-registered before the server starts.
 */
package org.syrorio.doip.application;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.security.Security;
import java.util.List;

import org.apache.log4j.Logger;
import org.syrorio.doip.core.crypto.GlobalCertifications;
import org.syrorio.doip.core.model.handleRecord.DoipServiceHandleRecord;
import org.syrorio.doip.core.utils.GlobalConfigurations;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.doipServer.DoipServer;
import org.syrorio.doip.endpoint.doipServer.DoipServerImpl;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.doip.endpoint.irpClient.GlobalIrpClient;
import org.syrorio.doip.implementation.DoStorageRocksDBImpl;
import org.syrorio.doip.implementation.SimpleRepositoryHandler;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MultipleListenerRepositoryMain {


    static Logger logger = Logger.getLogger(MultipleListenerRepositoryMain.class);
    static String configFilePath = "multi_config.json";

    /**
     * Three listeners on consecutive ports: UDP 1717 and TCP 1718 at protocol version 2.1, and TLS
     * 1719 at 2.0; no messageFormat is given for any of them.
     */
    public static String listeners = "[{\"url\":\"udp://127.0.0.1:1717\",\"protocolVersion\":\"2.1\"},{\"url\":\"tcp://127.0.0.1:1718\",\"protocolVersion\":\"2.1\"},{\"url\":\"tls://127.0.0.1:1719\",\"protocolVersion\":\"2.0\"}]";
    public static String repoID = "86.5000.470/doip.localMultipleRepo";
    public static String serviceDescription = "test local Multiple Repository";
    public static String serviceName = "TestMultiple";
    public static String type = null;


    public static void main(String[] args) {
        if (args.length > 0) {
            // With an argument such as nodeA, the file read and written becomes
            // nodeA_multi_config.json.
            configFilePath = args[0] + "_" + configFilePath;
        }
        DoipServiceConfig localConfig = DoipServiceConfig.loadFromConfigFile(configFilePath);
        // A file that parsed but lacks a listeners value is treated the same as a missing one.
        if (localConfig == null || localConfig.listeners == null || localConfig.listeners.equals("")) {
            logger.info("cannot find config file, using static config");
            localConfig = new DoipServiceConfig();
            localConfig.serviceDescription = serviceDescription;
            localConfig.serviceName = serviceName;
            localConfig.listeners = listeners;
            localConfig.ownerHandle = GlobalConfigurations.User_Handle;
            localConfig.repoID = repoID;
            localConfig.type = type;
            localConfig.LHSProxyAddress = GlobalConfigurations.LHS_Address;
            localConfig.certPassword = GlobalConfigurations.certPassword;
            localConfig.certPath = GlobalConfigurations.certPath;
            try {
                // A failed save is only printed, and startup continues with the in-memory
                // defaults.
                localConfig.save(configFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Each global is overridden only when the file supplies a non-null value, so omitted
            // keys keep their built-in values.
            if (localConfig.LHSProxyAddress != null) GlobalConfigurations.LHS_Address = localConfig.LHSProxyAddress;
            if (localConfig.ownerHandle != null)
                GlobalConfigurations.User_Handle = localConfig.ownerHandle;
            if (localConfig.certPath != null)
                GlobalConfigurations.certPath = localConfig.certPath;
            if (localConfig.certPassword != null)
                GlobalConfigurations.certPassword = localConfig.certPassword;
        }
        try {
            init();
            // Listener JSON is turned into a List of DoipListenerConfig here; a parse error skips
            // everything below via the catch.
            DoipServiceInfo info = new DoipServiceInfo(localConfig.repoID, localConfig.ownerHandle, localConfig.type,
                    new Gson().fromJson(localConfig.listeners, new TypeToken<List<DoipListenerConfig>>() {
                    }.getType()));
            info.serviceName = localConfig.serviceName;
            info.serviceDescription = localConfig.serviceDescription;
            DoipServiceHandleRecord repoHR = info.toServiceHandleRecord();
            logger.debug(new Gson().toJson(repoHR));
            // With no handle the service is new and register returns the identifier stored back on
            // info and localConfig; with a handle the existing registration is refreshed through
            // reRegister.
            if (repoHR.handle == null || repoHR.handle.equals("")) {
                String newHandle = GlobalIrpClient.getGlobalClient().register(repoHR);
                logger.info("[HandleService] success register to LHS, handle: " + newHandle);
                info.id = newHandle;
                localConfig.repoID = newHandle;
            } else {
                String LHSResp = GlobalIrpClient.getGlobalClient().reRegister(repoHR);
                logger.info("[HandleService] success register to LHS, handle: " + LHSResp);
            }
            DoipServer server = DoipServerImpl.createDoipServer(info);
			RepositoryHandler repositoryHandler = new SimpleRepositoryHandler(info, new DoStorageRocksDBImpl());
			server.setRepositoryHandler(repositoryHandler);
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    public static void init() throws Exception {
        // The BC provider is added only if absent, so calling init more than once adds no
        // duplicate.
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
        GlobalCertifications.loadKeysFromJKS(GlobalConfigurations.certPath, GlobalConfigurations.certPassword);
        GlobalIrpClient.useGeneralIrpClient(GlobalCertifications.localKeypair, GlobalConfigurations.User_Handle, GlobalConfigurations.LHS_Address);
    }

}
