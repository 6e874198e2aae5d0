/*
 * Runs a loopback-only server whose one daemon thread takes connections one at a time: serve reads
 * the request line, skips the headers up to the blank line, pulls the getMessage JSON out of a GET
 * on /CMDManager, and hands pkgName, method and arg to command, which reads or changes the device
 * fields under the instance lock that state also takes. Any other request gets 404. A message that
 * fails to parse, lacks pkgName or method, or makes command throw still gets 200 with an errorCode
 * -1 JSON body, while the checks in setAirPurifierMode and setPower answer in plain text. Each
 * connection serves one request and is closed after the reply.
 */
package org.syrorio.stubs.smarthome;

// A stand-in for the smart-home devices and the controllers that drive them (the HTTP service at
// http://<controller>:6161/CMDManager that the classes in syrorio.doip.app.devices call).
// It answers GET /CMDManager?getMessage={"pkgName":...,"method":...,"arg":...} for the pkgName/method
// pairs those classes send: air box readings and comfort score, purifier list/data/mode, desk lamp
// switch, fan power and head shake, robot command and scale reading. It keeps the devices' state:
// a set command changes it, and later readings show it (e.g. the purifier mode shows in listSubs
// and sets the fan speeds in getAirPurifierData). The JSON may come raw (unencoded) in the query.
// One stand-in serves both controllers when both point at the same host.
// Start: java -cp "target/classes:target/lib/*" org.syrorio.stubs.smarthome.DeviceControllerStandIn <port>
// (the device classes call port 6161).

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceControllerStandIn {
    static Logger logger = LogManager.getLogger(DeviceControllerStandIn.class);

    private final ServerSocket serverSocket;

    // device state
    double temperature = 23.7;
    double humidity = 53.0;
    int pm25 = 9;
    int voc = 0;
    String purifierMode = "silent";
    int filterLife = 87;
    final Map<String, String> lampPower = new TreeMap<>();
    final Map<String, String> fanPower = new TreeMap<>();
    final Map<String, String> fanShake = new TreeMap<>();
    String robotMode = "STOP";
    double weightKg = 62.5;

    public DeviceControllerStandIn(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public void start() {
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket s = serverSocket.accept()) {
                    s.setSoTimeout(5000);
                    serve(s);
                } catch (IOException e) {
                    if (!serverSocket.isClosed())
                        logger.warn("connection failed: " + e);
                }
            }
        }, "device-controller-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** The devices' current state, for a look from outside. */
    public synchronized JsonObject state() {
        JsonObject st = new JsonObject();
        st.add("air", airReading("any"));
        st.addProperty("purifierMode", purifierMode);
        st.add("lampPower", toJson(lampPower));
        st.add("fanPower", toJson(fanPower));
        st.add("fanShake", toJson(fanShake));
        st.addProperty("robotMode", robotMode);
        st.addProperty("weightKg", weightKg);
        return st;
    }

    public static void main(String[] args) throws IOException {
        DeviceControllerStandIn s = new DeviceControllerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 6161);
        s.start();
        logger.info("device controller stand-in listening on 127.0.0.1:" + s.getPort());
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        String requestLine = readLine(in);
        String line;
        do {
            line = readLine(in);
        } while (line != null && !line.isEmpty());
        if (requestLine == null)
            return;
        String[] parts = requestLine.split(" ");
        String target = parts.length >= 3 ? requestLine.substring(parts[0].length() + 1, requestLine.lastIndexOf(' ')) : "";
        int code = 200;
        String reply;
        int q = target.indexOf("?getMessage=");
        if (!parts[0].equals("GET") || !target.startsWith("/CMDManager") || q < 0) {
            code = 404;
            reply = error("no such service: " + requestLine);
        } else {
            String msg = target.substring(q + "?getMessage=".length());
            try {
                msg = URLDecoder.decode(msg, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // raw JSON holding a lone '%': keep it as sent
            }
            try {
                JsonObject m = JsonParser.parseString(msg).getAsJsonObject();
                String arg = m.has("arg") ? m.get("arg").getAsString() : "";
                reply = command(m.get("pkgName").getAsString(), m.get("method").getAsString(), arg);
            } catch (RuntimeException e) {
                reply = error("bad message: " + msg);
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        String type = reply.startsWith("{") || reply.startsWith("[") ? "application/json" : "text/plain";
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "; charset=UTF-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Carries out one controller command and returns its reply. */
    synchronized String command(String pkgName, String method, String arg) {
        switch (pkgName + " " + method) {
            case "com.haier.uhome.airmanager queryAirCondition": {
                JsonObject a = JsonParser.parseString(arg).getAsJsonObject();
                if (!a.has("dev_id"))
                    return error("missing dev_id");
                return airReading(a.get("dev_id").getAsString()).toString();
            }
            case "com.haier.uhome.airmanager calculateHappyScore": {
                JsonObject a = JsonParser.parseString(arg).getAsJsonObject();
                double score = 100 - 5 * Math.abs(a.get("temperature").getAsDouble() - 24)
                        - 0.5 * Math.abs(a.get("humidity").getAsDouble() - 50)
                        - 0.5 * a.get("pm25").getAsDouble() - 10 * a.get("voc").getAsDouble();
                long s = Math.max(0, Math.min(100, Math.round(score)));
                JsonObject r = new JsonObject();
                r.addProperty("happyScore", s);
                r.addProperty("level", s >= 80 ? "comfortable" : s >= 60 ? "fair" : "uncomfortable");
                return r.toString();
            }
            case "com.xiaomi.smarthome listSubs": {
                JsonObject p = new JsonObject();
                p.addProperty("dev_id", "purifier-1");
                p.addProperty("desc", purifierMode);
                p.addProperty("name", "air purifier");
                p.addProperty("type", "zhimi.airpurifier");
                p.addProperty("status", "true");
                JsonArray list = new JsonArray();
                list.add(p);
                return list.toString();
            }
            case "com.xiaomi.smarthome:plugin0 getAirPurifierData": {
                JsonObject r = new JsonObject();
                r.addProperty("mTemperature", Math.round(temperature * 10));
                r.addProperty("mHumidity", Math.round(humidity));
                r.addProperty("aqi", pm25);
                r.addProperty("filter1_life", filterLife);
                r.addProperty("motor1_speed", motorSpeed());
                r.addProperty("motor2_speed", purifierMode.equals("favorite") ? 1000 : 0);
                return r.toString();
            }
            case "com.xiaomi.smarthome:plugin0 setAirPurifierMode":
                if (!arg.equals("silent") && !arg.equals("auto") && !arg.equals("favorite"))
                    return "invalid mode: " + arg;
                purifierMode = arg;
                pm25 = arg.equals("favorite") ? 3 : arg.equals("auto") ? 6 : 9;
                logger.info("purifier mode set to " + arg);
                return "success";
            case "com.xiaomi.smarthome setSwitchPower":
                return setPower(lampPower, "desk lamp power", arg);
            case "com.xiaomi.smarthome setFanPower":
                return setPower(fanPower, "fan power", arg);
            case "com.xiaomi.smarthome shakeFanHead":
                return setPower(fanShake, "fan shake", arg);
            case "com.irobot.home executeCMD":
                robotMode = arg;
                logger.info("robot mode set to " + arg);
                return "{\"status\":\"success\"}";
            case "com.xiaomi.smarthome getScaleData": {
                JsonObject r = new JsonObject();
                r.addProperty("weight", weightKg);
                r.addProperty("unit", "kg");
                return r.toString();
            }
            default:
                return error("unknown pkgName/method: " + pkgName + " " + method);
        }
    }

    /** arg is deviceAddr|on or off|token. */
    private String setPower(Map<String, String> target, String what, String arg) {
        String[] a = arg.split("\\|", -1);
        if (a.length != 3 || a[0].isEmpty() || a[2].isEmpty() || !(a[1].equals("on") || a[1].equals("off")))
            return "invalid argument: " + arg;
        target.put(a[0], a[1]);
        logger.info(what + " of " + a[0] + " set to " + a[1]);
        return "success";
    }

    private int motorSpeed() {
        return purifierMode.equals("favorite") ? 2000 : purifierMode.equals("auto") ? 1200 : 600;
    }

    private JsonObject airReading(String devId) {
        JsonObject r = new JsonObject();
        r.addProperty("dev_id", devId);
        r.addProperty("temperature", String.valueOf(temperature));
        r.addProperty("humidity", String.valueOf(humidity));
        r.addProperty("pm25", pm25);
        r.addProperty("voc", voc);
        return r;
    }

    private static JsonObject toJson(Map<String, String> m) {
        JsonObject o = new JsonObject();
        m.forEach(o::addProperty);
        return o;
    }

    private static String error(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("errorCode", -1);
        r.addProperty("errorMsg", msg);
        return r.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                buf.write(c);
        if (c == -1 && buf.size() == 0)
            return null;
        return buf.toString(StandardCharsets.UTF_8);
    }
}
