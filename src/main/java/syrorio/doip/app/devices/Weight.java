/*
 * Reads a scale over HTTP and pushes the reading into a DOIP digital object. The constructor
 * builds the GET URL from the controller address, the fixed port 6161 and a JSON query. Hello
 * fetches once and only logs the reply. Update fetches, parses the reply as a JSON object and,
 * unless the reply holds errorCode, sends it as the attributes of an update for weightId through
 * doaClient. Parse and update failures are caught and printed, not thrown.
 */
package syrorio.doip.app.devices;

import syrorio.doip.app.Transport;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.apache.log4j.Logger;
import org.syrorio.doip.application.client.DOAClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;

/**
 * Polls the scale on controller1 and writes its reading into a DOIP object.
 */
public class Weight {
    //// DOIP vars
    public String weightId = "86.5000.470/do.weightScale";

    //// http req var
    public String weightURL;

    //// ref to users
    public DOAClient doaClient;
    /**
     * Any Transport; with HttpHelper a failed request comes back as null, which Update skips.
     */
    public Transport httpHelper;

    //// config log
    public static Logger logger = Logger.getLogger(Weight.class);

    //// update logics
    public Weight(String controllerAddr, DOAClient doaClient, Transport httpHelper){
        // The JSON sits raw in the query string; HttpHelper's quote percent-encodes it when the
        // request is sent.
        weightURL = String.format("http://%s:6161/CMDManager?" +
                "getMessage={\"pkgName\":\"com.xiaomi.smarthome\",\"method\":\"getScaleData\",\"arg\":\"\"}", controllerAddr);
        this.doaClient = doaClient;
        this.httpHelper = httpHelper;
    }

    public void Hello(){
        logger.info(String.format("weight url: %s", weightURL));
        // The reply, or null, is only logged; nothing is parsed or stored.
        String res = httpHelper.doGet(weightURL);
        logger.info(String.format("weight on start up:\n%s", res));
    }

    public void Update(){
        logger.info("try to update weight");
        String res = httpHelper.doGet(weightURL);
        if(res != null){
            JsonObject jsonObject = null;
            try{
                // A reply that is not JSON throws and leaves jsonObject null, and an empty reply
                // makes Gson return null; both are skipped below.
                jsonObject = new Gson().fromJson(res, JsonObject.class);
            }catch(Exception e){
                e.printStackTrace();
            }
            // A reply carrying errorCode is not forwarded, so the DOIP object keeps its last good value.
            if(jsonObject != null && !jsonObject.has("errorCode")) {
                // A new object is sent on each update, carrying only the id, the type and the
                // whole reply as its attributes.
                DigitalObject weightUpdateInfo = new DigitalObject(weightId, DoType.DO);
                weightUpdateInfo.attributes = jsonObject;
                try{
                    DoipMessage doipMessage = doaClient.update(weightUpdateInfo);
                    // A reply without a header or parameters throws here, and the catch below
                    // prints it.
                    if(doipMessage.header.parameters.response.equals(DoipResponseCode.Success)){
                        logger.info("weight update: success");
                    }
                    else{
                        logger.error("weight update: fail");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
