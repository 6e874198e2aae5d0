/*
 * Gson fills these fields from the JSON config; absent primitives stay zero or false and absent
 * objects stay null.
 */
package syrorio.doip.app;

public class Config {
    public boolean flagMock;
    public int cycle;
    public int connectTimeout;
    public int readTimeout;
    public String controller1Addr;
    public String controller2Addr;
    public Device smartSwitch;
    public Device smartFan;

    public class Device {
        public String deviceAddr;
        public String deviceToken;
    }

}
