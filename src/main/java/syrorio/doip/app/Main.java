/*
 * Loads settings from smart_home.json, builds one Transport and one DOIP client, and drives six
 * device adapters with them. Each adapter gets Hello once at start-up. After that, Update runs for
 * all six in a fixed order and the loop sleeps for the configured cycle, forever. Mock mode uses a
 * transport whose requests all return null, so the adapters skip or log failed HTTP steps instead
 * of contacting the controllers.
 */
package syrorio.doip.app;

import syrorio.doip.app.devices.AirBox;
import syrorio.doip.app.devices.DeskLamp;
import syrorio.doip.app.devices.Purifier;
import syrorio.doip.app.devices.SmartFan;
import syrorio.doip.app.devices.SweepRobot;
import syrorio.doip.app.devices.Weight;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.log4j.Logger;
import org.syrorio.doip.application.client.DOAClient;

public class Main {
    static Logger logger = Logger.getLogger(Main.class);

    public static void main(String[] args) throws Exception {
        // This is a relative path, so it resolves against the process working directory; readFile
        // logs the absolute form at debug level.
        String confPath = "smart_home.json";
        //analyse local config file
        logger.info("load config info from conf file");
        String conf = readFile(confPath);

        //parse config json
        Config devConf = null;
        try {
            devConf = new Gson().fromJson(conf, Config.class);
            // Only the two controller hosts are required here; a null result from Gson also ends
            // the process with status 1.
            if (devConf == null || devConf.controller1Addr == null || devConf.controller2Addr == null) {
                logger.fatal("missing key configuration, abort");
                System.exit(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.fatal("fail to parse config file, abort");
            System.exit(1);
        }

        //program config
        int cycle = devConf.cycle; //cycle period, unit: seconds
        logger.info(String.format("controller1 ip is: %s", devConf.controller1Addr));
        logger.info(String.format("controller2 ip is: %s", devConf.controller2Addr));
        logger.info(String.format("update cycle: %d", cycle));

        //http wrapper define
        Transport httpHelper = null;
        // The choice is made once, and the same Transport instance is shared by all six adapters.
        if (devConf.flagMock) {
            httpHelper = new Mock(); //if in mock mode, return null before send any http request
        } else {
            //if not in mock mode, send http requests
            httpHelper = new HttpHelper(devConf.connectTimeout, devConf.readTimeout);
        }

        //create DOA client
        DOAClient doaClient = DOAClient.getDOAClientForTest();

        //create 6 device class
        Weight devWeight = new Weight(devConf.controller1Addr, doaClient, httpHelper);
        // Weight, AirBox and Purifier use the first controller and the other three use the second;
        // only the lamp and the fan also take a device address and token.
        AirBox devAirBox = new AirBox(devConf.controller1Addr, doaClient, httpHelper);
        Purifier devPurifier = new Purifier(devConf.controller1Addr, doaClient, httpHelper);
        SweepRobot devSweepRobot = new SweepRobot(devConf.controller2Addr, doaClient, httpHelper);
        DeskLamp devDeskLamp = new DeskLamp(devConf.controller2Addr, doaClient, httpHelper,
                devConf.smartSwitch.deviceAddr, devConf.smartSwitch.deviceToken);
        SmartFan devSmartFan = new SmartFan(devConf.controller2Addr, doaClient, httpHelper,
                devConf.smartFan.deviceAddr, devConf.smartFan.deviceToken);


        //call update func on start up
        devWeight.Hello();
        devAirBox.Hello();
        devPurifier.Hello();
        devSweepRobot.Hello();
        devDeskLamp.Hello();
        devSmartFan.Hello();

        //call update func every period
        while (true) {
            // The adapters run one after another on this thread, so a slow HTTP call in one delays
            // every later device and the next sleep.
            devWeight.Update();
            devAirBox.Update();
            devPurifier.Update();
            devSweepRobot.Update();
            devDeskLamp.Update();
            devSmartFan.Update();

            // Converts seconds to milliseconds, e.g. cycle 5 gives 5000. A cycle above 2147483
            // overflows int and can wrap to a negative value, which makes sleep throw and ends
            // main.
            Thread.sleep(cycle * 1000);
        }

    }

    private static String readFile(String path) throws Exception {
        File file = new File(path);
        logger.debug("file absolute path: " + file.getAbsolutePath());
        StringBuilder configJson = new StringBuilder();
        // Lines are appended without their line breaks, which JSON parsing tolerates because
        // breaks are only whitespace between tokens.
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
