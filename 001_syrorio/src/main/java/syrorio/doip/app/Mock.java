package syrorio.doip.app;

public class Mock implements Transport {
    @Override
    public String doGet(String addr) {
        String res = null;
        //Mock doesn't send any real http requests
        return res;
    }

    @Override
    public String doPost(String addr, String param) {
        // Callers treat null as no response and skip their updates.
        String res = null;
        return res;
    }
}
