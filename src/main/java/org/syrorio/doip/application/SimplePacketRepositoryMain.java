/*
 * Starts a DOIP repository on a single UDP listener in packet format, storing objects through a
 * SimpleRepositoryHandler over DoStorageRocksDBImpl. main prefers settings from config.json and
 * falls back to this class's defaults, saving them, when the file is unreadable or lists no
 * listeners. File values are pushed into GlobalConfigurations before init, which loads the JKS
 * keys and sets up the general IRP client from those globals. The service is then registered or
 * re-registered and the server started.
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

public class SimplePacketRepositoryMain {

    static Logger logger = Logger.getLogger(SimpleRepositoryMain.class);
    static String configFilePath = "config.json";

    /**
     * One UDP listener in packet message format, given as JSON text and parsed later into a list
     * of DoipListenerConfig.
     */
    public static String listeners = "[{\"url\":\"udp://127.0.0.1:1717\",\"protocolVersion\":\"2.1\",\"messageFormat\":\"packet\"}]";
    /**
     * Default identifier used for a new service; when the handle record built from it is empty,
     * register supplies the identifier instead.
     */
    public static String repoID = "86.5000.470/doip.localUdpRepo";
    public static String serviceDescription = "test local UDP Repository";
    public static String serviceName = "TestUDP";
    public static String type = null;


    public static void main(String[] args) {
        if (args.length > 0) {
            // A first argument becomes a file-name prefix, so udp1 selects udp1_config.json.
            configFilePath = args[0] + "_" + configFilePath;
        }
        DoipServiceConfig localConfig = DoipServiceConfig.loadFromConfigFile(configFilePath);
        // Defaults apply when loading returned null or when the parsed file has a null or empty
        // listeners value.
        if (localConfig == null || localConfig.listeners == null || localConfig.listeners.equals("")) {
            logger.info("cannot find config file, using static config");
            localConfig = new DoipServiceConfig();
            localConfig.serviceDescription = serviceDescription;
            localConfig.serviceName = serviceName;
            localConfig.listeners = listeners;
            // These copy the current globals, so the saved file reproduces the settings init will
            // use in this run.
            localConfig.ownerHandle = GlobalConfigurations.User_Handle;
            localConfig.repoID = repoID;
            localConfig.type = type;
            localConfig.LHSProxyAddress = GlobalConfigurations.LHS_Address;
            localConfig.certPassword = GlobalConfigurations.certPassword;
            localConfig.certPath = GlobalConfigurations.certPath;
            try {
                localConfig.save(configFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Null fields leave the matching global untouched; this must precede init, which reads
            // certPath, certPassword, User_Handle and LHS_Address.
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
            // Gson parses the listener text into a List of DoipListenerConfig; invalid JSON throws
            // into the catch, so the server never starts.
            DoipServiceInfo info = new DoipServiceInfo(localConfig.repoID, localConfig.ownerHandle, localConfig.type,
                    new Gson().fromJson(localConfig.listeners, new TypeToken<List<DoipListenerConfig>>() {
                    }.getType()));
            info.serviceName = localConfig.serviceName;
            info.serviceDescription = localConfig.serviceDescription;
            DoipServiceHandleRecord repoHR = info.toServiceHandleRecord();
            logger.debug(new Gson().toJson(repoHR));
            // An empty or null handle triggers a fresh register whose returned identifier replaces
            // the id on info and localConfig; a present handle is refreshed with reRegister.
            if (repoHR.handle == null || repoHR.handle.equals("")) {
                String newHandle = GlobalIrpClient.getGlobalClient().register(repoHR);
                logger.info("[HandleService] response from LHS: " + newHandle);
                info.id = newHandle;
                localConfig.repoID = newHandle;
            } else {
                String LHSResp = GlobalIrpClient.getGlobalClient().reRegister(repoHR);
                logger.info("[HandleService] response from LHS: " + LHSResp);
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
        // BouncyCastle is registered only when no provider named BC exists yet, keeping repeated
        // init calls from adding it twice.
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
        GlobalCertifications.loadKeysFromJKS(GlobalConfigurations.certPath, GlobalConfigurations.certPassword);
        GlobalIrpClient.useGeneralIrpClient(GlobalCertifications.localKeypair, GlobalConfigurations.User_Handle, GlobalConfigurations.LHS_Address);
    }

}
