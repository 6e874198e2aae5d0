/*
 * Implements Transport over HttpURLConnection. doGet and doPost both go through send, where a null
 * body means GET and any non-null body, even an empty one, means POST. Every URL is first passed
 * through quote, both timeouts are applied to each connection, and the connection is disconnected
 * on every path out of send.
 */
package syrorio.doip.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

//sends http get and post requests; returns null on any failure (no connection, timeout, non-2xx status)
public class HttpHelper implements Transport {
    static Logger logger = Logger.getLogger(HttpHelper.class);

    /**
     * Given to setConnectTimeout and setReadTimeout; for HttpURLConnection a value of 0 means
     * waiting without limit.
     */
    public int connectTimeout; //ms
    public int readTimeout; //ms

    public HttpHelper(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    public String doGet(String urlName) {
        return send(urlName, null);
    }

    @Override
    public String doPost(String urlName, String param) {
        // A null param still sends a POST with an empty body, since send treats only a null body
        // as GET.
        return send(urlName, param == null ? "" : param);
    }

    private String send(String urlName, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(quote(urlName)).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // With no body, the method stays at HttpURLConnection's default, GET.
            if (body != null) {
                conn.setRequestMethod("POST");
                // setDoOutput must come before getOutputStream, which otherwise throws.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request if not yet sent and waits for the status; for a status outside 2xx
            // the body is never read.
            int code = conn.getResponseCode();
            // Example: 200 or 204 pass (204 gives an empty string), while 404 or 500 are logged
            // and give null.
            if (code < 200 || code >= 300) {
                logger.error("http request to " + urlName + " failed with status " + code);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                // The whole body is read into memory and decoded as UTF-8, whatever charset the
                // response headers name.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            logger.error("http request to " + urlName + " failed: " + e);
            // Covers a malformed URL from quote's output as well as connect and read timeouts.
            return null;
        } finally {
            // Runs after the early returns too, so no path leaves the connection open.
            if (conn != null)
                conn.disconnect();
        }
    }

    // The device URLs carry raw JSON in the query: percent-encode every character that may not stand in a URL
    // (quotes, braces, spaces, non-ASCII ...), keeping '%' so escapes already made stay as they are.
    static String quote(String url) {
        StringBuilder sb = new StringBuilder();
        // Works on UTF-8 bytes, so a non-ASCII character becomes one escape per byte: é (C3 A9)
        // becomes %C3%A9.
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xff maps the negative bytes of non-ASCII characters to 128 through
            // 255; these never match the allowed set, so they are always escaped.
            char c = (char) (b & 0xff);
            // Example: a space becomes %20, a double quote %22 and an opening brace %7B, while a
            // slash or question mark is kept.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~:/?#[]@!$&'()*+,;=%".indexOf(c) >= 0)
                sb.append(c);
            else
                sb.append(String.format("%%%02X", b & 0xff));
        }
        return sb.toString();
    }
}
