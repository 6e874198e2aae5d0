/*
 * Command-line client that loads a JSON config and, when enableIRP is set, resolves the
 * repository's handle record through the IRP client to get the service public key. It then parses
 * the options and sends one DOIP request for the first flag found, checked in the order i, l, r,
 * c, u, d, s. Each request is sent with a SyncCallback. getResp blocks on that callback until
 * onResult stores the reply in the shared ResponseContainer and notifies, or until the timeout
 * passes. Config values are copied into GlobalConfigurations before init runs, because init reads
 * the user handle from there.
 */
package org.syrorio.doip.application.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.Security;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.syrorio.doip.core.crypto.GlobalCertifications;
import org.syrorio.doip.core.crypto.signature.JWK;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.core.model.handleRecord.HandleRecordBase;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.core.utils.GlobalConfigurations;
import org.syrorio.doip.endpoint.client.DoipClient;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.doip.endpoint.irpClient.GlobalIrpClient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DOIPCMDClient {
  /**
   * Shared by main and loadFromConfigFile for progress and failure messages.
   */
  static Logger logger = Logger.getLogger(DOIPCMDClient.class);

  public static void main(String[] args) {
    // response holder and callback for synchronous calls
    ResponseContainer container = new ResponseContainer();
    // Only one operation runs per process, so a single callback and container are enough. The
    // callback writes the reply into the container and wakes the thread waiting in getResp.
    SyncCallback cb = new SyncCallback(container);
    // Milliseconds each getResp call waits before it reports that no reply came.
    long TimeOut = 3000;
    // set para options
    Options opts = getOptions();
    // init parser
    CommandLineParser parser = new DefaultParser();
    // help page optional
    HelpFormatter hf = new HelpFormatter();
    hf.setWidth(120);
    String header = "basic doip operations to illustrate usage of the protocol\n\n";
    String footer = "\nPlease report issues at https://issues.example/doip-sdk";
    // connnect to doip service according to config file
    DoipClient doipClient = new DoipClientImpl();
    // A relative path, so the file is looked up in the process working directory.
    String confPath = "default_client.json";
    ClientConfig clientConfig = loadFromConfigFile(confPath);
    // loadFromConfigFile returns null on any read or parse error, and also for an empty file; the
    // process then exits with status 1.
    if (clientConfig == null) {
      logger.fatal("fail to load config file: " + confPath);
      System.exit(1);
    }
    // These globals must be set before init, which passes User_Handle on to the IRP client.
    GlobalConfigurations.User_Handle = clientConfig.userID;
    GlobalConfigurations.cordraUsername = clientConfig.userName;
    GlobalConfigurations.cordraPassword = clientConfig.userPass;
    GlobalConfigurations.DoipServiceID = clientConfig.repoID;
    GlobalConfigurations.enableIRP = clientConfig.enableIRP;
    // init security provider and the IRP client, with the user handle of the config
    DOIPCMDClient.init();

    if (clientConfig.enableIRP) {
      HandleRecordBase serviceHR = null;
      try {
        // Resolving the repository ID yields its handle record; any failure here ends the process.
        serviceHR = GlobalIrpClient.getGlobalClient().resolve(clientConfig.repoID);
      } catch (Exception e) {
        e.printStackTrace();
        logger.fatal("fail to resolve service: " + clientConfig.repoID);
        System.exit(1);
      }
      logger.debug("service HR:" + new Gson().toJson(serviceHR));
      // The DOIPServiceInfo handle value holds a JSON string whose publicKey field is JWK text.
      String serviceInfo = serviceHR.handleValues.get(DoType.DOIPServiceInfo.getName()).getAsString();
      logger.debug("service Info:" + serviceInfo);
      JsonObject serviceJson = new Gson().fromJson(serviceInfo, JsonObject.class);
      String pkString = serviceJson.get("publicKey").getAsString();
      logger.debug("public key" + pkString);
      try {
        // A key that fails to load only logs a warning; servicePkFromIRP stays unset and the
        // client carries on.
        GlobalConfigurations.servicePkFromIRP = JWK.load(serviceJson.get("publicKey").getAsString()).getPublicKey();
      } catch (Exception e) {
        e.printStackTrace();
        logger.warn("fail to get service public key from irp");
      }
    }

    try {
      CommandLine cl = parser.parse(opts, args);
      // With no options, or with -h, only the help text is printed and no connection is opened.
      if ((cl.getOptions()).length == 0 || cl.hasOption('h')) {
        hf.printHelp("DOIPCMDClient", header, opts, footer, true);
      } else {
        // The connection is opened before any operation, because every branch below sends a
        // request over it.
        doipClient.connect(clientConfig.repoURL);
        if (cl.hasOption('i')) {
          //hello
          doipClient.hello(clientConfig.repoID, cb);
          getResp(cb, container, TimeOut);
        } else if (cl.hasOption('l')) {
          //list doi operations
          doipClient.listOperations(clientConfig.repoID, cb);
          getResp(cb, container, TimeOut);
        } else if (cl.hasOption('r')) {
          //retrieve
          String doiId = cl.getOptionValue("r");
          // A retrieve is only sent for a non-empty ID; otherwise nothing is sent or printed.
          if (doiId != null && !doiId.isEmpty()) {
            doipClient.retrieve(doiId, null, true, cb);
            getResp(cb, container, TimeOut);
          }
        } else if (cl.hasOption('c')) {
          //create, an exmple of call create 86.5000.470/do.test DO message, create meta: -c 86.5000.470/do.test Meta description
          String doId = cl.getOptionValues("c")[0];
          String doType = cl.getOptionValues("c")[1];
          String doCont = cl.getOptionValues("c")[2];
          DoType doTypeFormal;
          // The type word is matched case-sensitively: "DO" gives DoType.DO, "Meta" gives
          // Metadata, and anything else, such as "do", gives UnKnown.
          if (doType.equals("DO")) {
            doTypeFormal = DoType.DO;
          } else if (doType.equals("Meta")) {
            doTypeFormal = DoType.Metadata;
          } else {
            doTypeFormal = DoType.UnKnown;
          }
          DigitalObject digitalObject = new DigitalObject(doId, doTypeFormal);
          // The content attribute wraps the given text under the key "create", together with a
          // fixed name and description.
          JsonObject jsonObject = new JsonObject();
          jsonObject.addProperty("create", doCont);
          jsonObject.addProperty("name", "create");
          jsonObject.addProperty("description", "this is an example for create");
          digitalObject.addAttribute("content", jsonObject);
          doipClient.create(clientConfig.repoID, digitalObject, cb);
          getResp(cb, container, TimeOut);
        } else if (cl.hasOption('u')) {
          //update, an exmple of call update 86.5000.470/do.test DO new_message
          String doId = cl.getOptionValues("u")[0];
          String doType = cl.getOptionValues("u")[1];
          String doCont = cl.getOptionValues("u")[2];
          DoType doTypeFormal;
          if (doType.equals("DO")) {
            doTypeFormal = DoType.DO;
          } else if (doType.equals("Meta")) {
            doTypeFormal = DoType.Metadata;
          } else {
            doTypeFormal = DoType.UnKnown;
          }
          DigitalObject digitalObject = new DigitalObject(doId, doTypeFormal);
          JsonObject jsonObject = new JsonObject();
          jsonObject.addProperty("update", doCont);
          jsonObject.addProperty("name", "update");
          jsonObject.addProperty("description", "this is an example for update");
          digitalObject.addAttribute("content", jsonObject);
          // A JSON object text also sets those attributes, e.g. {"current_mode":"on"} for a device object.
          if (doCont.trim().startsWith("{")) JsonParser.parseString(doCont).getAsJsonObject().entrySet().forEach(e -> digitalObject.addAttribute(e.getKey(), e.getValue()));
          doipClient.update(digitalObject, cb);
          getResp(cb, container, TimeOut);
        } else if (cl.hasOption('d')) {
          //delete 86.5000.470/do.test
          String doiId = cl.getOptionValue("d");
          if (doiId != null && !doiId.isEmpty()) {
            doipClient.delete(doiId, cb);
            getResp(cb, container, TimeOut);
          }
        } else if (cl.hasOption('s')) {
          //search key_word
          String keyword = cl.getOptionValue("s");
          // The other arguments are fixed, so every search uses 0, 10, "id:ASC" and "full"; only
          // the keyword changes.
          SearchParameter searchParameter = new SearchParameter(keyword, 0, 10, "id:ASC", "full");
          doipClient.search(clientConfig.repoID, searchParameter, cb);
          getResp(cb, container, TimeOut);
        }
      }
      //close
      if (doipClient.isConnected()) {
        logger.debug("close channel");
        doipClient.close();
        System.exit(0);
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  // cmds
  public static Options getOptions() {
    // The short names registered here are the ones main tests with hasOption. -c and -u take three
    // values each; -r, -s and -d take one; -h, -i and -l take none.
    Options opts = new Options();
    opts.addOption("h", false, "display this help message");
    opts.addOption(Option.builder("i")
        .longOpt("hello")
        .hasArg(false)
        .desc("get doip service information, e.g. -i")
        .build());
    opts.addOption(Option.builder("c")
        .longOpt("create")
        .hasArg(true)
        .desc("create do in doip repository/registry, e.g. create do: -c 86.5000.470/do.test DO message, create meta: -c 86.5000.470/do.test Meta description")
        .numberOfArgs(3)
        .build());
    opts.addOption(Option.builder("l")
        .longOpt("list")
        .hasArg(false)
        .desc("get repository/registry supported operations, e.g. -l")
        .build());
    opts.addOption(Option.builder("r")
        .longOpt("retrieve")
        .hasArg(true)
        .desc("retrieve do in doip repository/registry, e.g. -r 86.5000.470/do.test")
        .numberOfArgs(1)
        .build());
    opts.addOption(Option.builder("s")
        .longOpt("search")
        .hasArg(true)
        .desc("search meta info in registry, e.g. -s key_word")
        .numberOfArgs(1)
        .build());
    opts.addOption(Option.builder("u")
        .longOpt("update")
        .hasArg(true)
        .desc("update do in doip repository/registry, e.g. -u 86.5000.470/do.test DO new_message")
        .numberOfArgs(3)
        .build());
    opts.addOption(Option.builder("d")
        .longOpt("delete")
        .hasArg(true)
        .desc("delete do in doip repository/registry, e.g. -d 86.5000.470/do.test")
        .numberOfArgs(1)
        .build());
    return opts;
  }

  // sync methods
  static class SyncCallback implements DoipMessageCallback {
    DOIPCMDClient.ResponseContainer responseContainer;

    public SyncCallback(DOIPCMDClient.ResponseContainer container) {
      responseContainer = container;
    }

    /**
     * Runs on the client's delivery thread. Being synchronized on this callback lets notifyAll
     * wake the main thread blocked in getResp's cb.wait. The message is stored before notifying,
     * so it is visible once the waiter resumes.
     */
    @Override
    public synchronized void onResult(DoipMessage msg) {
      responseContainer.response = msg;
      notifyAll();
    }
  }

  /**
   * Mutable holder shared by SyncCallback and getResp; response stays null until a reply arrives.
   */
  static class ResponseContainer {
    DoipMessage response;
  }

  //init
  public static void init(){
    // The provider is added only when none named BC is installed yet.
    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }
    // Uses the User_Handle that main set from the config, so init must run after those
    // assignments.
    GlobalIrpClient.useInternalIrpClient(GlobalCertifications.localKeypair,
            GlobalConfigurations.User_Handle,
            GlobalConfigurations.LHS_Address);
  }

  /**
   * Waits at most TimeOut ms on the callback's monitor. It then prints either the response code
   * and body JSON or a no-reply line, and returns the stored message, which may be null.
   */
  public static DoipMessage getResp(SyncCallback cb, DOIPCMDClient.ResponseContainer container, long TimeOut) {
    synchronized (cb) {
      try {
        // wait releases cb's lock so onResult can enter and notify. If the reply came before this
        // wait began, the full timeout elapses, but the stored response is still printed
        // afterwards.
        cb.wait(TimeOut);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    System.out.println(container.response == null ? "no reply in " + TimeOut + " ms"
        : container.response.header.parameters.response + " " + container.response.body.getDataAsJsonString());
    return container.response;
  }

  /**
   * Gson maps JSON keys to these fields by name, so the config keys must match them exactly.
   * enableIRP is false when the key is absent.
   */
  class ClientConfig {
    public String repoID;
    public String repoURL;
    public String userID;
    public String userName;
    public String userPass;
    public boolean enableIRP;
  }

  public static ClientConfig loadFromConfigFile(String filePath) {
    logger.info("load config from: " + filePath);
    try {
      String configJson = readFile(filePath);
      return new Gson().fromJson(configJson, ClientConfig.class);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  private static String readFile(String path) throws Exception {
    File file = new File(path);
    logger.debug("conf file absolute path: " + file.getAbsolutePath());
    StringBuilder configJson = new StringBuilder();
    // Lines are joined without separators; JSON needs no line breaks between tokens.
    BufferedReader br = new BufferedReader(new FileReader(file));
    String line = br.readLine();
    while (line != null) {
      configJson.append(line);
      line = br.readLine();
    }
    br.close();
    return configJson.toString();
  }
}
