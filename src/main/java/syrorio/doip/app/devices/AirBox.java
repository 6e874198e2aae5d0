/*
 * Polls two air readings from the first controller over HTTP and copies each into its own DOIP
 * digital object. Both request URLs are built once in the constructor with fixed query arguments,
 * so only the controller host varies. Hello only logs the raw responses. Update parses each
 * response as a JSON object and stores the whole object as a digital object's attributes through
 * DOAClient.update, unless the response is null, unparseable or carries an errorCode key.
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

public class AirBox {
    //// DOIP vars
    public String airStatusId = "86.5000.470/do.eqvXYLUsKz";
    public String airComfortId = "86.5000.470/do.CWdIw1G9gD";

    //// http req var
    public String airStatusURL;
    public String airComfortURL;

    //// ref to users
    public DOAClient doaClient;
    public Transport httpHelper;

    //// config log
    public static Logger logger = Logger.getLogger(AirBox.class);

    //// update logics
    public AirBox(String controllerAddr, DOAClient doaClient, Transport httpHelper){
        // The query carries a JSON command whose arg is itself an escaped JSON string, hence the
        // triple backslashes in the Java literal.
        airStatusURL = String.format("http://%s:6161/CMDManager?" +
                "getMessage={\"pkgName\":\"com.haier.uhome.airmanager\",\"method\":\"queryAirCondition\"," +
                "\"arg\":\"{\\\"dev_id\\\":\\\"C8934641C8A1\\\"}\"}", controllerAddr);

        // The arg embeds fixed temperature, humidity, pm25 and voc values rather than values read
        // at run time.
        airComfortURL = String.format("http://%s:6161/CMDManager?" +
                "getMessage={\"pkgName\":\"com.haier.uhome.airmanager\",\"method\":\"calculateHappyScore\"," +
                "\"arg\":\"{\\\"temperature\\\":\\\"23.7\\\",\\\"humidity\\\":\\\"53.0\\\",\\\"pm25\\\":9,\\\"voc\\\":0}\"}", controllerAddr);
        this.doaClient = doaClient;
        this.httpHelper = httpHelper;


    }

    public void Hello(){
        logger.info(String.format("air status url: %s", airStatusURL));
        String res = httpHelper.doGet(airStatusURL);
        logger.info(String.format("air status on start up:\n%s", res));

        logger.info(String.format("air comfort url: %s", airComfortURL));
        res = httpHelper.doGet(airComfortURL);
        logger.info(String.format("air comfort on start up:\n%s", res));
    }

    /**
     * The two readings are handled in sequence with separate try blocks, so a failed parse or DOIP
     * call for the status still lets the comfort step run.
     */
    public void Update(){
        logger.info("try to update air status");
        String res = httpHelper.doGet(airStatusURL);
        JsonObject jsonObject = null;
        if(res != null){
            try{
                // A body that is not a JSON object makes this throw and leaves jsonObject null, so
                // the reading is skipped for this cycle.
                jsonObject = new Gson().fromJson(res, JsonObject.class);
            }catch(Exception e){
                e.printStackTrace();
            }
            if(jsonObject != null && !jsonObject.has("errorCode")) {
                DigitalObject airStatusUpdateInfo = new DigitalObject(airStatusId, DoType.DO);
                // The parsed response is stored as it is, so its keys become the object's
                // attributes without renaming.
                airStatusUpdateInfo.attributes = jsonObject;
                try{
                    DoipMessage doipMessage = doaClient.update(airStatusUpdateInfo);
                    // Any response code other than Success is only logged; the reading is not
                    // retried until the next cycle.
                    if(doipMessage.header.parameters.response.equals(DoipResponseCode.Success)){
                        logger.info("air status update: success");
                    }
                    else{
                        logger.error("air status update: fail");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        logger.info("try to update air comfort");
        res = httpHelper.doGet(airComfortURL);
        if(res != null){
            // This reset stops a failed second parse from reusing the status object and writing it
            // into the comfort object.
            jsonObject = null;
            try{
                jsonObject = new Gson().fromJson(res, JsonObject.class);
            }catch(Exception e){
                e.printStackTrace();
            }
            if(jsonObject != null && !jsonObject.has("errorCode")) {
                DigitalObject airComfortUpdateInfo = new DigitalObject(airComfortId, DoType.DO);
                airComfortUpdateInfo.attributes= jsonObject;
                try{
                    DoipMessage doipMessage = doaClient.update(airComfortUpdateInfo);
                    if(doipMessage.header.parameters.response.equals(DoipResponseCode.Success)){
                        logger.info("air comfort update: success");
                    }
                    else{
                        logger.error("air comfort update: fail");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

    }
}
