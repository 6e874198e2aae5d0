/*
 * Starts a DOIP registry service from the command line. main picks a config path (the -c value or
 * defaultConfPath). If that file yields no listeners, main builds the config from built-in
 * statics; otherwise it pushes the file's non-null settings into GlobalConfigurations. It then
 * opens a Lucene index and RocksDB storage, calls init, registers or re-registers the service
 * handle record, seeds a default user object and starts a DoipServer with a SimpleRegistryHandler.
 * init must run after the config merge because it reads certPath, certPassword, User_Handle and
 * LHS_Address from GlobalConfigurations.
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
import org.syrorio.doip.endpoint.doipServer.RegistryHandler;
import org.syrorio.doip.endpoint.irpClient.GlobalIrpClient;
import org.syrorio.doip.implementation.DoIndexer;
import org.syrorio.doip.implementation.DoIndexerLuceneImpl;
import org.syrorio.doip.implementation.DoStorage;
import org.syrorio.doip.implementation.DoStorageRocksDBImpl;
import org.syrorio.doip.implementation.SimpleRegistryHandler;
import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SimpleRegistryMain {

  static Logger logger = Logger.getLogger(SimpleRegistryMain.class);

  /**
   * These are built-in defaults for when no usable config file is found. The listeners value is a
   * JSON array that main later parses into a list of DoipListenerConfig.
   */
  public static String listeners =
      "[{\"url\":\"tls://127.0.0.1:1720\",\"protocolVersion\":\"2.0\",\"messageFormat\":\"delimiter\"}]";
  public static String repoID = "86.5000.470/doip.localTlsRegistry";
  public static String serviceDescription = "test local TLS Repository";
  public static String serviceName = "TestTLSRegistry";
  /**
   * No default value, so on the static-fallback path localConfig.type ends up null.
   */
  public static String type;
  static String defaultConfPath = "default_regi.json";
  /**
   * Handed to the RocksDB storage constructor; the index is built separately with the name
   * "index".
   */
  static String dbPath = "metadataDB";
  /**
   * Both fields are assigned in main and read by initialUserAccount, so that method only works
   * after main has set them.
   */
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
    // A parse failure prints the stack trace and usage, then exits with status 1; -h prints usage
    // and exits with status 0.
    try {
      cl = parser.parse(opts, args);
    } catch (Exception e) {
      e.printStackTrace();
      hf.printHelp("SimpleRegistry", header, opts, footer, true);
      System.exit(1);
    }
    if (cl.hasOption('h')) {
      hf.printHelp("SimpleRegistry", header, opts, footer, true);
      System.exit(0);
    } else {
      if (cl.hasOption("c")) {
        confPath = cl.getOptionValue("c");
      } else {
        confPath = defaultConfPath;
      }
    }
    localConfig = DoipServiceConfig.loadFromConfigFile(confPath);
    // The file counts as unusable when loading returns null or its listeners string is null or
    // empty; then every field comes from the statics and GlobalConfigurations, and nothing from
    // the file is kept.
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
      // Only non-null file values overwrite the globals, e.g. a file that sets certPath but not
      // certPassword keeps the existing global password.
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
      if (localConfig.listeners != null) {
        listeners = localConfig.listeners;
      }
      if (localConfig.type != null) {
        type = localConfig.type;
      }
      if (localConfig.serviceName != null) {
        serviceName = localConfig.serviceName;
      }
      if (localConfig.serviceDescription != null) {
        serviceDescription = localConfig.serviceDescription;
      }
    }

    // Both stores are created before init and the handle calls, outside the try, so a failure
    // while building them ends main before the catch below.
    DoIndexer indexer = new DoIndexerLuceneImpl("index");
    doStorage = new DoStorageRocksDBImpl(dbPath);
    try {

      init();
      // Gson parses the listeners JSON array into a List<DoipListenerConfig>; the built-in string
      // gives a one-element list, and malformed JSON throws into the catch at the end, so the
      // server never starts.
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
      // With no handle, register returns a new one, which replaces info.id, localConfig.repoID and
      // the record's handle; the record is then marked as a repository and re-registered. An
      // existing handle is re-registered as is, without setRepository.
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
        LHSResp = GlobalIrpClient.getGlobalClient().reRegister(repoHR);
        logger.info("[HandleService] response from LHS: " + LHSResp);
      }
      // Must follow registration because the account object is keyed by localConfig.repoID, which
      // the branch above may have just replaced.
      initialUserAccount();
      DoipServer server = DoipServerImpl.createDoipServer(info);
      RegistryHandler registryHandler = new SimpleRegistryHandler(info, doStorage, indexer);
      server.setRepositoryHandler(registryHandler);
      server.start();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Adds the Bouncy Castle provider only when "BC" is not yet installed, loads the key pair from
   * the JKS file at certPath, then hands that key pair, User_Handle and LHS_Address to the global
   * IRP client used for registration.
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
   * Creates the user object only when nothing is stored under repoID, so later starts keep the
   * stored one. The password is saved as a bcrypt string with a fresh 16-byte random salt and cost
   * 10 (2^10 rounds). Any failure, such as a missing account.json, is printed and startup
   * continues with no account.
   */
  public static void initialUserAccount() {
    if (doStorage.getDoByID(localConfig.repoID) == null) {
      try {
        // 创建默认账户
        String account = readFile("account.json");
        SimpleRepositoryMain.Account accountObj =
            new Gson().fromJson(account, SimpleRepositoryMain.Account.class);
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
   * Lines are joined without separators, so a file holding "a" and "b" on two lines returns "ab";
   * this is harmless for JSON but would merge words split across lines.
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
   * Gson fills these from the userName and userPass keys; initialUserAccount in this class
   * deserializes into SimpleRepositoryMain.Account, which has the same two fields.
   */
  public class Account {
    String userName;
    String userPass;
  }

  /**
   * Defines -h as a flag with no argument and -c/--config taking exactly one argument.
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
