package syrorio.doip.app;

//a simple http wrapper, using get and post
public interface Transport {
    /**
     * Implementations may return null to signal no response; every caller checks for it.
     */
    String doGet(String urlName);

    String doPost(String urlName, String param);
}
