/*
 * Mirrors a requested work mode from a DOIP digital object onto a cleaning robot through the
 * second controller. Update retrieves current_set_mode and compares it with robotMode exactly,
 * with no case folding and no validation. On a change, it sends an executeCMD request whose arg is
 * escaped by encodeArg.
 */
package syrorio.doip.app.devices;

import syrorio.doip.app.Transport;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.syrorio.doip.application.client.DOAClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;

public class SweepRobot {
    //// DOIP vars
    public String robotMode = "STOP";
    public String robotStatId = "86.5000.470/do.4z4gHR82Wr";


    //// http req var
    public String controllerAddr;

    //// ref to users
    public DOAClient doaClient;
    public Transport httpHelper;

    //// config log
    public static Logger logger = Logger.getLogger(SweepRobot.class);

    //// update logics
    public SweepRobot(String controllerAddr, DOAClient doaClient, Transport httpHelper){
        this.controllerAddr = controllerAddr;
        this.doaClient = doaClient;
        this.httpHelper = httpHelper;
    }

    public void Hello(){
        logger.info("sweep robot start");
    }

    // send set mode req
    public void Update(){
        logger.info("try to set robot work mode");

        try{
            DoipMessage robotStat = doaClient.retrieve(robotStatId, null, true);
            String robotTmpSt = robotStat.body.getDataAsDigitalObject().attributes.get("current_set_mode").getAsString();
            logger.info("last cycle set mode: " + robotMode);
            logger.info("current cycle set mode: " + robotTmpSt);
            if(!robotTmpSt.equals(robotMode)){
                // The mode is cached before sending, so a failed request is not retried until the
                // mode changes again.
                robotMode = robotTmpSt;

                logger.debug("try to set robot into work mode: " + robotMode);
                String robotStatAPI = String.format("http://%s:6161/CMDManager?getMessage={\"pkgName\":\"com.irobot.home\",\"method\":\"executeCMD\"," +
                        "\"arg\":\"%s\"}", controllerAddr, encodeArg(robotMode));
                logger.debug("send api command: " + robotStatAPI);
                String res = httpHelper.doGet(robotStatAPI);

                // Success means the body equals this JSON text exactly; the same content with
                // added whitespace counts as a failure.
                String success = "{\"status\":\"success\"}";
                if(res != null){
                    if(res.equals(success)){
                        logger.info("update clean robot mode: success");

                    }else{
                        logger.error("update clean robot mode: fail, return msg: " + res);
                    }
                }
                else{
                    logger.error("update clean robot mode: fail, no response");
                }
            }
            else{
                logger.info("no need to update robot work mode");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a value fit inside the JSON string in the query: Gson quotes and escapes it, the outer
     * quotes are cut off, and URLEncoder percent-encodes the rest as UTF-8. For example, a"b
     * becomes a\"b and then a%5C%22b, and a space becomes +.
     */
    private static String encodeArg(String value) throws UnsupportedEncodingException {
        String quoted = new Gson().toJson(value);
        String escaped = quoted.substring(1, quoted.length() - 1);
        return URLEncoder.encode(escaped, "UTF-8");
    }
}
