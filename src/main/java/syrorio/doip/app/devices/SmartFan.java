/*
 * Mirrors two on/off settings, power and head shake, from DOIP digital objects onto a fan through
 * the second controller. Update handles power first and shake second. Each step retrieves its
 * object, lower-cases current_mode and sends a request only when the value differs from its cached
 * field. Both caches start as off and are updated before the request is sent, so a failed request
 * is not repeated until the remote value changes.
 */
package syrorio.doip.app.devices;

import syrorio.doip.app.Transport;

import org.apache.log4j.Logger;
import org.syrorio.doip.application.client.DOAClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;

public class SmartFan {

    //// DOIP vars
    // fan switch
    public String switchId = "86.5000.470/do.OLSZDm6Exq";

    public String shakeId = "86.5000.470/do.0GASNHPYuj";

    //// ref to users
    public DOAClient doaClient;
    public Transport httpHelper;
    public String deviceAddr;
    public String controllerAddr;
    public String token;
    public String switchMode = "off";
    public String shakeMode = "off";

    //// config log
    public static Logger logger = Logger.getLogger(SmartFan.class);
    //// update logics
    public SmartFan(String controllerAddr, DOAClient doaClient, Transport httpHelper, String deviceAddr, String token){
        this.controllerAddr = controllerAddr;
        this.deviceAddr = deviceAddr;
        this.token = token;
        this.doaClient = doaClient;
        this.httpHelper = httpHelper;



    }

    public void Hello(){
        logger.info("SmartFan start");
    }

    public void Update(){

        //设置风扇开关
        logger.info("try to update switch mode");

        try{
            DoipMessage fanStat = doaClient.retrieve(switchId, null, true);

            // A missing current_mode, or a body without a digital object, throws here into the
            // first catch; the shake step still runs afterwards.
            String fanSwitchTmpSt = fanStat.body.getDataAsDigitalObject().attributes.get("current_mode").getAsString();
            fanSwitchTmpSt = fanSwitchTmpSt.toLowerCase(); //"ON"->"on", "OFF"->"off"
            logger.info("last cycle switch set mode: " + switchMode);
            logger.info("current cycle switch set mode: " + fanSwitchTmpSt);
            if(!fanSwitchTmpSt.equals("on") && !fanSwitchTmpSt.equals("off")){
                logger.error("invalid mode: " + fanSwitchTmpSt);
                // This return leaves Update entirely, so an invalid power value also skips the
                // shake step for this cycle; a thrown exception does not.
                return;
            }
            if(!fanSwitchTmpSt.equals(switchMode)){
                switchMode = fanSwitchTmpSt;
                logger.debug("try to set desk lamp into work mode: " + switchMode);
                // The arg joins the device address, the mode and the token with '|' inside a JSON
                // string carried in the query.
                String fanSwitchAPI = String.format("http://%s:6161/CMDManager?getMessage={\"pkgName\":\"com.xiaomi.smarthome\",\"method\":\"setFanPower\"," +
                        "\"arg\":\"%s|%s|%s\"}", controllerAddr, deviceAddr, switchMode, token);
                logger.debug("send api command: " + fanSwitchAPI);
                String res = httpHelper.doGet(fanSwitchAPI);

                String success = "success";
                // A null response, as from the mock transport, is reported separately from a body
                // that is not success.
                if(res != null){
                    if(res.equals(success)){
                        logger.info("update fan switch mode: success");

                    }else{
                        logger.error("update fan switch mode: fail, return msg: " + res);
                    }
                }
                else{
                    logger.error("update fan switch mode: fail, no response");
                }


            }
            else{
                logger.info("no need to update fan switch mode");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //设置风扇摇头
        try{

            // Shake uses its own digital object but the same current_mode key and the same on/off
            // check as power.
            DoipMessage fanStat = doaClient.retrieve(shakeId, null, true);

            String fanShakeTmpSt = fanStat.body.getDataAsDigitalObject().attributes.get("current_mode").getAsString();
            fanShakeTmpSt = fanShakeTmpSt.toLowerCase(); //"ON"->"on", "OFF"->"off"
            logger.info("last cycle shake set mode: " + shakeMode);
            logger.info("current cycle shake set mode: " + fanShakeTmpSt);
            if(!fanShakeTmpSt.equals("on") && !fanShakeTmpSt.equals("off")){
                logger.error("invalid mode: " + fanShakeTmpSt);
                // By this point power has already been handled, so this return only ends the shake
                // step.
                return;
            }
            if(!fanShakeTmpSt.equals(shakeMode)){
                shakeMode = fanShakeTmpSt;
                logger.debug("try to set desk lamp into work mode: " + shakeMode);
                // The request has the same shape as the power call; only the method name differs.
                String fanShakeAPI = String.format("http://%s:6161/CMDManager?getMessage={\"pkgName\":\"com.xiaomi.smarthome\",\"method\":\"shakeFanHead\"," +
                        "\"arg\":\"%s|%s|%s\"}", controllerAddr, deviceAddr, shakeMode, token);
                logger.debug("send api command: " + fanShakeAPI);
                String res = httpHelper.doGet(fanShakeAPI);

                String success = "success";
                if(res != null){
                    if(res.equals(success)){
                        logger.info("update fan shake mode: success");

                    }else{
                        logger.error("update fan shake mode: fail, return msg: " + res);
                    }
                }
                else{
                    logger.error("update fan shake mode: fail, no response");
                }


            }
            else{
                logger.info("no need to update fan shake mode");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
