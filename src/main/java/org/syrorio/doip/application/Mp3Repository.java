/*
 * Starts a DOIP repository that serves streams over a single UDP listener in packet format. main
 * settles on a DoipServiceConfig and copies its owner, address and certificate settings into
 * GlobalConfigurations, and init then loads keys and sets up the internal IRP client from those
 * globals. The service info built from the config is registered, or re-registered if it already
 * has a handle, before a server with a StreamRepositoryHandler starts. Because useStaticConfig is
 * true, the file is read but the defaults are always used and saved over it.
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
import org.syrorio.doip.implementation.StreamRepositoryHandler;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Mp3Repository {


    static Logger logger = Logger.getLogger(Mp3Repository.class);
    static String configFilePath = "config.json";
	// when true, the config file is ignored and overwritten with the static defaults below
	static boolean useStaticConfig = true;
    /**
     * A JSON array of listeners that is parsed later into a list of DoipListenerConfig. Here it is
     * one UDP listener using the packet message format.
     */
    public static String listeners = "[{\"url\":\"udp://127.0.0.1:1717\",\"protocolVersion\":\"2.1\",\"messageFormat\":\"packet\"}]";
    public static String repoID = "86.5000.470/doip.localStreamRepo_bdw";
    public static String serviceDescription = "test local stream Repository";
    public static String serviceName = "Test Stream";
    public static String type = null;


    public static void main(String[] args) {
        if (args.length > 0) {
            // A first argument prefixes the file name, so an argument of repo2 reads
            // repo2_config.json, letting several instances keep separate configs side by side.
            configFilePath = args[0] + "_" + configFilePath;
        }
        DoipServiceConfig localConfig = DoipServiceConfig.loadFromConfigFile(configFilePath);
        // Any one condition picks the defaults, and a file that parsed but lacks listeners counts
        // as missing.
        if (useStaticConfig || localConfig == null || localConfig.listeners == null || localConfig.listeners.equals("")) {
            logger.info("cannot find config file, using static config");
            localConfig = new DoipServiceConfig();
            localConfig.serviceDescription = serviceDescription;
            localConfig.serviceName = serviceName;
            localConfig.listeners = listeners;
            // Owner, address and certificate values are taken from the current globals, so in this
            // branch GlobalConfigurations stays unchanged and init sees exactly what is saved.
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
            // Only non-null fields override the globals, so a key absent from the file keeps its
            // built-in value; this has to happen before init, which reads these globals.
            if (localConfig.LHSProxyAddress != null) GlobalConfigurations.LHS_Address = localConfig.LHSProxyAddress;
            if (localConfig.ownerHandle != null) GlobalConfigurations.User_Handle = localConfig.ownerHandle;
            if (localConfig.certPath != null) GlobalConfigurations.certPath = localConfig.certPath;
            if (localConfig.certPassword != null) GlobalConfigurations.certPassword = localConfig.certPassword;

        }
        try {
            init();
            // The listeners text is parsed here into a List of DoipListenerConfig; malformed JSON
            // throws into the catch below and no server starts.
            DoipServiceInfo info = new DoipServiceInfo(localConfig.repoID, localConfig.ownerHandle, localConfig.type,
                    new Gson().fromJson(localConfig.listeners, new TypeToken<List<DoipListenerConfig>>() {
                    }.getType()));
            info.serviceName = localConfig.serviceName;
            info.serviceDescription = localConfig.serviceDescription;
            DoipServiceHandleRecord repoHR = info.toServiceHandleRecord();
            logger.debug(new Gson().toJson(repoHR));
            // A null or empty handle means the service has no identifier yet, so register obtains
            // one and it replaces the id on both info and localConfig; otherwise the existing
            // handle is re-registered.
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
			RepositoryHandler repositoryHandler = new StreamRepositoryHandler(info);
			server.setRepositoryHandler(repositoryHandler);
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    public static void init() throws Exception {
        // The provider is added only when none named BC is present, so repeated calls do not
        // register it twice.
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
        GlobalCertifications.loadKeysFromJKS(GlobalConfigurations.certPath, GlobalConfigurations.certPassword);
        GlobalIrpClient.useInternalIrpClient(GlobalCertifications.localKeypair, GlobalConfigurations.User_Handle, GlobalConfigurations.LHS_Address);
    }

}
