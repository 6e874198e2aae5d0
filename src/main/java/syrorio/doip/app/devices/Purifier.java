/*
 * Keeps three DOIP digital objects in step with an air purifier behind the first controller: two
 * hold readings pulled over HTTP, and one holds a requested work mode pushed back to the device.
 * Update runs three independent steps in order, each in its own try block. First comes device
 * status from a device list, then air readings under renamed keys. Last, a mode change is sent
 * only when the retrieved mode differs from setMode. Hello only logs the two raw read responses.
 */
package syrorio.doip.app.devices;

import syrorio.doip.app.Transport;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.log4j.Logger;
import org.syrorio.doip.application.client.DOAClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;

public class Purifier {
    //// DOIP vars
    public String purifierInfoId = "86.5000.470/do.u03ego8rdP";
    public String purifierAQIId = "86.5000.470/do.s49g31ZvmR";
    public String purifierSetModeId = "86.5000.470/do.cA8wA3YNye";

    //// http req var
    public String purifierInfoURL;
    public String purifierAQIURL;
    /**
     * This is the last mode sent or assumed; because it starts at silent, a first-cycle request
     * for silent sends nothing.
     */
    public String setMode = "silent";
    public String controllerAddr;

    //// ref to users
    public DOAClient doaClient;
    public Transport httpHelper;

    //// config log
    public static Logger logger = Logger.getLogger(Purifier.class);

    //// update logics
    public Purifier(String controllerAddr, DOAClient doaClient, Transport httpHelper){
        purifierInfoURL = String.format("http://%s:6161/CMDManager?getMessage={\"pkgName\":\"com.xiaomi.smarthome\"," +
                "\"method\":\"listSubs\",\"arg\":\"\"}", controllerAddr);
        purifierAQIURL = String.format("http://%s:6161/CMDManager?getMessage={\"pkgName\":\"com.xiaomi.smarthome:plugin0\"," +
                "\"method\":\"getAirPurifierData\",\"arg\":\"\"}", controllerAddr);

        this.controllerAddr = controllerAddr;
        this.doaClient = doaClient;
        this.httpHelper = httpHelper;
    }

    public void Hello(){
        logger.info(String.format("purifier info url: %s", purifierInfoURL));
        String res = httpHelper.doGet(purifierInfoURL);
        logger.info(String.format("purifier status on start up:\n%s", res));

        logger.info(String.format("purifier aqi url: %s", purifierAQIURL));
        res = httpHelper.doGet(purifierAQIURL);
        logger.info(String.format("purifier AQI on start up:\n%s", res));
    }

    public void Update(){
        logger.info("try to update purifier status");

        String res = httpHelper.doGet(purifierInfoURL);
        if(res != null){
            try{
                // The list response must be a JSON array; only its first entry is used, and an
                // empty array skips the update without error.
                JsonArray jsonArray = new Gson().fromJson(res, JsonArray.class);
                if(jsonArray.size() > 0){
                    DigitalObject purifierStatusUpdateInfo = new DigitalObject(purifierInfoId, DoType.DO);
                    JsonObject deviceStatus = new JsonObject();
                    // Each of dev_id, desc, name, type and status must be present; if one is
                    // missing, get returns null and throws, which drops the whole status update.
                    JsonObject jsonObject = jsonArray.get(0).getAsJsonObject();
                    // The attribute keys are Chinese labels, so the stored object uses different
                    // names than the controller response.
                    deviceStatus.addProperty("设备Mac地址", jsonObject.get("dev_id").getAsString());
                    deviceStatus.addProperty("当前工作模式", jsonObject.get("desc").getAsString());
                    deviceStatus.addProperty("设备名称", jsonObject.get("name").getAsString());
                    deviceStatus.addProperty("设备类型", jsonObject.get("type").getAsString());
                    // Only the exact string true is stored as normal; any other status value is
                    // stored as a fault.
                    if(jsonObject.get("status").getAsString().equals("true")){
                        deviceStatus.addProperty("当前状态", "正常");
                    }
                    else{
                        deviceStatus.addProperty("当前状态", "故障");
                    }
                    purifierStatusUpdateInfo.attributes = deviceStatus;
                    // The update call sits in the same try as the parsing, so a DOIP exception is
                    // caught below and the AQI step still runs.
                    DoipMessage doipMessage = doaClient.update(purifierStatusUpdateInfo);
                    if(doipMessage.header.parameters.response.equals(DoipResponseCode.Success)){
                        logger.info("purifier status update: success");
                    }
                    else{
                        logger.error("purifier status update: fail");
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        logger.info("try to update purifier AQI");
        res = httpHelper.doGet(purifierAQIURL);
        if(res != null){
            try{
                // An object carrying errorCode is skipped quietly; a body that is not a JSON
                // object throws into the catch below.
                JsonObject jsonObject = new Gson().fromJson(res, JsonObject.class);
                if(!jsonObject.has("errorCode")){
                    DigitalObject purifierAQIUpdateInfo = new DigitalObject(purifierAQIId, DoType.DO);
                    JsonObject purifierAQIJson = new JsonObject();
                    // 温度值除以10
                    purifierAQIJson.addProperty("温度", jsonObject.get("mTemperature").getAsInt()/10);
                    purifierAQIJson.addProperty("湿度", jsonObject.get("mHumidity").getAsInt());
                    purifierAQIJson.addProperty("空气质量指数", jsonObject.get("aqi").getAsInt());
                    purifierAQIJson.addProperty("滤芯寿命", jsonObject.get("filter1_life").getAsInt());
                    purifierAQIJson.addProperty("风扇1转速", jsonObject.get("motor1_speed").getAsInt());
                    purifierAQIJson.addProperty("风扇2转速", jsonObject.get("motor2_speed").getAsInt());
                    purifierAQIUpdateInfo.attributes = purifierAQIJson;

                    DoipMessage doipMessage = doaClient.update(purifierAQIUpdateInfo);
                    if(doipMessage.header.parameters.response.equals(DoipResponseCode.Success)){
                        logger.info("purifier AQI update: success");
                    }
                    else{
                        logger.error("purifier AQI update: fail");
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        logger.info("try to set purifier work mode");
        try{
            // The requested mode is read from this object's current_set_mode attribute and
            // lower-cased, so SILENT and silent are treated alike.
            DoipMessage purifierSetInfo = doaClient.retrieve(purifierSetModeId, null, true);
            logger.info("set info:\n" +  purifierSetInfo.body.getDataAsJsonString());

            JsonObject  purifierSet = purifierSetInfo.body.getDataAsDigitalObject().attributes;
            String currentSetMode = purifierSet.get("current_set_mode").getAsString().toLowerCase();
            if(currentSetMode != null){
                // Only silent, auto and favorite pass. Any other value is logged and leaves
                // setMode unchanged, so the same value is rejected again each cycle.
                if(currentSetMode.equals("silent") || currentSetMode.equals("auto") || currentSetMode.equals("favorite")){
                    if(!currentSetMode.equals(setMode)){
                        // The mode is cached before sending, so a failed or null response is not
                        // retried until the requested mode changes.
                        setMode = currentSetMode;
                        String purifierSetModeUrl = String.format("http://%s:6161/CMDManager?getMessage={\"pkgName\":\"com.xiaomi.smarthome:plugin0\"," +
                                "\"method\":\"setAirPurifierMode\",\"arg\":\"%s\"}",controllerAddr, setMode);
                        logger.info(String.format("send api command: %s", purifierSetModeUrl));
                        res = httpHelper.doGet(purifierSetModeUrl);
                        if(res != null){
                            // Success requires the body to be exactly the word success; anything
                            // else is logged together with the body.
                            if(res.equals("success")){
                                logger.info("set purifier work mode: success");
                            }
                            else{
                                logger.error("set purifier work mode: fail, return msg: " + res);
                            }
                        }
                        else{
                            logger.error("set purifier work mode: fail, no response");
                        }
                    }
                    else{
                        logger.info("no need to set purifier work mode");
                    }
                }
                else{
                    logger.error("invalid word mode");
                }
            }
            else{
                logger.error("can not get current set mode");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
