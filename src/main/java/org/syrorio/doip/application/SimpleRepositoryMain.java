/*
 * Starts a DOIP repository service from the command line, with the same config selection and
 * fallback as the registry launcher. Only the file's LHSProxyAddress, ownerHandle, certPath and
 * certPassword are pushed into GlobalConfigurations. init then loads keys and sets up the global
 * IRP client before the handle record is registered or re-registered. After that main creates the
 * server, opens RocksDB storage, seeds a default user object and starts the server with a
 * SimpleRepositoryHandler. doStorage is assigned only after registration, so initialUserAccount
 * must stay after that assignment.
 */
package org.syrorio.doip.application;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.SecureRandom;
import java.security.Security;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.syrorio.doip.core.crypto.GlobalCertifications;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.core.model.handleRecord.DoipServiceHandleRecord;
import org.syrorio.doip.core.utils.GlobalConfigurations;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.doipServer.DoipServer;
import org.syrorio.doip.endpoint.doipServer.DoipServerImpl;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.endpoint.irpClient.GlobalIrpClient;
import org.syrorio.doip.implementation.DoStorage;
import org.syrorio.doip.implementation.DoStorageRocksDBImpl;
import org.syrorio.doip.implementation.SimpleRepositoryHandler;
import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SimpleRepositoryMain {

  static Logger logger = Logger.getLogger(SimpleRepositoryMain.class);
  /**
   * Config path used when -c is not given.
   */
  static final String defaultConfPath = "default_repo.json";

  /**
   * These are built-in defaults for when no usable config file is found. The listeners value is a
   * JSON array parsed into a list of DoipListenerConfig.
   */
  public static String listeners =
      "[{\"url\":\"tls://127.0.0.1:1720\",\"protocolVersion\":\"2.0\",\"messageFormat\":\"delimiter\"}]";
  public static String repoID = "86.5000.470/doip.localTlsRepo";
  public static String serviceDescription = "test local TLS Repository";
  public static String serviceName = "TestTLS";
  /**
   * No default value, so the static-fallback path leaves localConfig.type null.
   */
  public static String type;
  public static DoStorage doStorage;
  public static DoipServiceConfig localConfig;

  public static void main(String[] args) {
    Options opts = getOptions();
    CommandLineParser parser = new DefaultParser();
    CommandLine cl = null;
    HelpFormatter hf = new HelpFormatter();
    hf.setWidth(120);
    String header = "basic doip operations to illustrate usage of the protocol\n\n";
    String footer = "\nPlease report issues at https://code.example/tracker";
    String confPath = null;
    try {
      // Bad arguments print the stack trace and usage, then exit with status 1; -h prints usage
      // and exits with status 0.
      cl = parser.parse(opts, args);
    } catch (Exception e) {
      e.printStackTrace();
      hf.printHelp("SimpleRepository", header, opts, footer, true);
      System.exit(1);
    }
    if (cl.hasOption('h')) {
      hf.printHelp("SimpleRepository", header, opts, footer, true);
      System.exit(0);
    } else {
      if (cl.hasOption("c")) {
        confPath = cl.getOptionValue("c");
      } else {
        confPath = defaultConfPath;
      }
    }
    localConfig = DoipServiceConfig.loadFromConfigFile(confPath);
    // The file is rejected when loading returns null or listeners is null or empty; the config is
    // then rebuilt entirely from the statics and current GlobalConfigurations values.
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
    } else {
      // Each non-null file value overwrites the matching global; unlike the registry launcher,
      // listeners, type and names are not copied back into the static fields.
      if (localConfig.LHSProxyAddress != null) {
        GlobalConfigurations.LHS_Address = localConfig.LHSProxyAddress;
      }
      if (localConfig.ownerHandle != null) {
        GlobalConfigurations.User_Handle = localConfig.ownerHandle;
      }
      if (localConfig.certPath != null) {
        GlobalConfigurations.certPath = localConfig.certPath;
      }
      if (localConfig.certPassword != null) {
        GlobalConfigurations.certPassword = localConfig.certPassword;
      }
    }

    try {
      init();
      // The listeners JSON becomes a List<DoipListenerConfig> through a Gson TypeToken; the
      // built-in string gives one entry, and bad JSON jumps to the catch below without starting
      // the server.
      DoipServiceInfo info =
          new DoipServiceInfo(
              localConfig.repoID,
              localConfig.ownerHandle,
              localConfig.type,
              new Gson()
                  .fromJson(
                      localConfig.listeners, new TypeToken<List<DoipListenerConfig>>() {}.getType()));
      info.serviceName = localConfig.serviceName;
      info.serviceDescription = localConfig.serviceDescription;
      DoipServiceHandleRecord repoHR = info.toServiceHandleRecord();
      logger.debug(new Gson().toJson(repoHR));
      String LHSResp;
      // A missing or empty handle triggers register, whose result becomes info.id,
      // localConfig.repoID and the record handle before re-registration.
      if (repoHR.handle == null || repoHR.handle.equals("")) {
        String newHandle = GlobalIrpClient.getGlobalClient().register(repoHR);
        logger.info("[HandleService] response from LHS: " + newHandle);
        info.id = newHandle;
        localConfig.repoID = newHandle;
        repoHR.handle = newHandle;
        repoHR.setRepository();
        LHSResp = GlobalIrpClient.getGlobalClient().reRegister(repoHR);
        logger.info("[HandleService] response from LHS: " + LHSResp);
      } else {
        // Here both branches mark the record as a repository before reRegister.
        repoHR.setRepository();
        LHSResp = GlobalIrpClient.getGlobalClient().reRegister(repoHR);
        logger.info("[HandleService] response from LHS: " + LHSResp);
      }
      DoipServer server = DoipServerImpl.createDoipServer(info);
      // Storage is opened with the no-argument constructor and only now, so it exists only if init
      // and the handle calls succeeded.
      doStorage = new DoStorageRocksDBImpl();
      // Runs after registration so the account object uses the final repoID as its identifier.
      initialUserAccount();
      server.setRepositoryHandler(new SimpleRepositoryHandler(info, doStorage));
      server.start();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Registers Bouncy Castle once under "BC", loads the JKS key pair from the global cert settings,
   * then builds the global IRP client from that key pair, User_Handle and LHS_Address.
   */
  public static void init() throws Exception {
    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }
    GlobalCertifications.loadKeysFromJKS(
        GlobalConfigurations.certPath, GlobalConfigurations.certPassword);
    GlobalIrpClient.useInternalIrpClient(
        GlobalCertifications.localKeypair,
        GlobalConfigurations.User_Handle,
        GlobalConfigurations.LHS_Address);
  }

  /**
   * Skips creation when an object with the repoID identifier already exists, so restarts keep it.
   * Reads userName and userPass from account.json and stores the password as bcrypt with a 16-byte
   * SecureRandom salt and cost 10. Errors are printed and startup goes on with no account.
   */
  public static void initialUserAccount() {
    if (doStorage.getDoByID(localConfig.repoID) == null) {
      try {
        // 创建默认账户
        String account = readFile("account.json");
        Account accountObj = new Gson().fromJson(account, Account.class);
        DigitalObject digitalObject = new DigitalObject(localConfig.repoID, DoType.User);
        digitalObject.addAttribute("username", accountObj.userName);
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        digitalObject.addAttribute("password", OpenBSDBCrypt.generate(accountObj.userPass.toCharArray(), salt, 10));
        doStorage.storeDo(digitalObject);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Concatenates lines with their line breaks removed, which is enough for parsing a JSON file.
   */
  private static String readFile(String path) throws Exception {
    File file = new File(path);
    logger.debug("conf file absolute path: " + file.getAbsolutePath());
    StringBuilder configJson = new StringBuilder();
    BufferedReader br = new BufferedReader(new FileReader(file));
    String line;
    while ((line = br.readLine()) != null) {
      configJson.append(line);
    }
    br.close();
    return configJson.toString();
  }

  /**
   * Target type for Gson in both launchers; its fields match the userName and userPass keys of
   * account.json.
   */
  public class Account {
    String userName;
    String userPass;
  }

  /**
   * Declares -h as a flag and -c/--config with one required value.
   */
  public static Options getOptions() {
    Options opts = new Options();

    opts.addOption("h", false, "display this help message");
    opts.addOption(
        Option.builder("c")
            .longOpt("config")
            .hasArg(true)
            .desc("specify the config file, e.g. -c test.conf")
            .build());
    return opts;
  }
}
