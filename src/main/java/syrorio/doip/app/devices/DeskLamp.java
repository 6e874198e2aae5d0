/*
 * Mirrors an on/off setting held in a DOIP digital object onto a desk lamp switch through the
 * second controller. Each Update retrieves the object and lower-cases its current_mode. It sends a
 * setSwitchPower request only when that value differs from lampMode, the value last acted on.
 */
package syrorio.doip.app.devices;

import syrorio.doip.app.Transport;

import org.apache.log4j.Logger;
import org.syrorio.doip.application.client.DOAClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;

public class DeskLamp {
    //// DOIP vars
    public String switchId = "86.5000.470/do.Od30Cs1eVK";

    //// http req var
    public String controllerAddr;
    public String devAddr;
    public String token;
    /**
     * Starts as off, so if the object already says off on the first cycle, no request is sent.
     */
    public String lampMode = "off";

    //// ref to users
    public DOAClient doaClient;
    public Transport httpHelper;

    //// config log
    public static Logger logger = Logger.getLogger(AirBox.class);

    //// update logics
    public DeskLamp(String controllerAddr, DOAClient doaClient, Transport httpHelper, String devAddr, String token){
        this.controllerAddr = controllerAddr;
        this.devAddr = devAddr;
        this.token = token;
        this.doaClient = doaClient;
        this.httpHelper = httpHelper;
    }

    public void Hello(){
        logger.info("desk lamp start");
    }

    // send set mode req
    public void Update(){
        logger.info("try to update desk lamp work mode");

        try{
            DoipMessage lampStat = doaClient.retrieve(switchId, null, true);

            // A missing current_mode makes get return null and throw here; the catch below logs
            // it, and the cycle ends with no request.
            String lampTmpSt = lampStat.body.getDataAsDigitalObject().attributes.get("current_mode").getAsString();
            lampTmpSt = lampTmpSt.toLowerCase(); //"ON"->"on", "OFF"->"off"
            logger.info("last cycle set mode: " + lampMode);
            logger.info("current cycle set mode: " + lampTmpSt);
            if(!lampTmpSt.equals("on") && !lampTmpSt.equals("off")){
                logger.error("invalid mode: " + lampTmpSt);
                return;
            }
            if(!lampTmpSt.equals(lampMode)){
                // The cached mode changes before the request is sent, so a failed request is not
                // resent until the remote value changes again.
                lampMode = lampTmpSt;

                logger.debug("try to set desk lamp into work mode: " + lampMode);
                // The arg packs the device address, the mode and the token, separated by '|',
                // inside a JSON string carried in the query.
                String lampSwitchAPI = String.format("http://%s:6161/CMDManager?getMessage={\"pkgName\":\"com.xiaomi.smarthome\",\"method\":\"setSwitchPower\"," +
                        "\"arg\":\"%s|%s|%s\"}", controllerAddr, devAddr, lampMode, token);
                logger.debug("send api command: " + lampSwitchAPI);
                String res = httpHelper.doGet(lampSwitchAPI);

                String success = "success";
                // Calling equals on the literal tolerates a null response, which counts as a
                // failure, as in mock mode.
                if(success.equals(res)){
                    logger.info("update desk lamp mode: success");

                }else{
                    logger.error("update desk lamp mode: fail, return msg: " + res);
                }
            }
            else{
                logger.info("no need to update desk lamp mode");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
