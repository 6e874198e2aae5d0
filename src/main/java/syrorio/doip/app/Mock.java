package syrorio.doip.app;

public class Mock implements Transport {
    @Override
    public String doGet(String addr) {
        //Mock doesn't send any real http requests
        return null;
    }

    @Override
    public String doPost(String addr, String param) {
        // Callers treat null as no response and skip their updates.
        return null;
    }
}
