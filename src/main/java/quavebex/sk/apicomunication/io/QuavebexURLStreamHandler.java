/*
 * Gives URLs a handler whose connections fetch a content key: each URL opened through it becomes a
 * QuavebexURLConnection carrying the server address, device JSON, device id and debug flag passed
 * here.
 */
package quavebex.sk.apicomunication.io;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.json.JSONObject;

/**
 * Handler for encrypted streams
 *
 */
public class QuavebexURLStreamHandler extends URLStreamHandler {

    private String apiIp;
    private JSONObject deviceJson;
    private String deviceId;
    private boolean debug;

    public QuavebexURLStreamHandler(String apiIp, JSONObject deviceJson, String deviceId, boolean debug) {
        super();
        this.apiIp = apiIp;
        this.deviceJson = deviceJson;
        this.deviceId = deviceId;
        this.debug = debug;
    }

    @Override
    protected URLConnection openConnection(URL url) {

        // Each call builds a new connection, and its URL text becomes the key id sent to the
        // server.
        return new QuavebexURLConnection(url, apiIp, deviceJson, deviceId, debug);
    }
}
