/*
 * Checks the request handler against the test server that ServerTestBase runs at apiIp. Each
 * request is a JSON object that names a function and carries the device fields built by request().
 * The first test registers, reads settings with the device id, and expects an IOException for an
 * id the server does not know. The second test puts a local relay between the handler and the
 * server that sends the answer in two writes, so the handler must read a body that arrives in
 * pieces.
 */
package quavebex.sk.apicomunication.io;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.quavebex.smartiptv.ServerTestBase;
import sk.quavebex.smartiptv.data.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest extends ServerTestBase {

    /**
     * Every request carries the same device fields. Only the function name differs between calls.
     */
    private JSONObject request(String function) throws Exception {
        return new JSONObject().put("function", function).put("mac_address", DEVICE_ID).put("ip_address", "")
                .put("username", DEVICE_ID).put("device", Device.getDevice(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void registeredDeviceGetsItsSettingsAndAnUnknownOneNothing() throws Exception {
        assertNotNull(new RequestHandler(apiIp, "QuavebexTVGO").handleRequest(request("Register")));

        // This handler is built with the device id, unlike the registering one above. Registration
        // has to happen first for these settings to be returned.
        JSONObject settings = new RequestHandler(apiIp, DEVICE_ID, "QuavebexTVGO").handleRequest(request("MwGetSettings"));
        // optInt defaults to 200, so an answer with no code field also passes. Only an explicit
        // other code fails.
        assertEquals(200, settings.optInt("code", 200));
        assertNotNull(settings.getJSONObject("setting").getJSONObject("data").optString("channel_stats_url", null));

        // the server can't key it, so it answers nothing decryptable; the app's tasks take the error as null
        RequestHandler unknown = new RequestHandler(apiIp, "0000000000000000", "QuavebexTVGO");
        assertThrows(IOException.class, () -> unknown.handleRequest(request("MwGetSettings")));
    }

    @Test
    public void anAnswerThatArrivesInPiecesIsRead() throws Exception {
        assertNotNull(new RequestHandler(apiIp, "QuavebexTVGO").handleRequest(request("Register")));
        // passes the request on to the server and its answer back in two pieces, the IV split between them
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", exchange -> {
            // Forwards the path and query unchanged to the real server. setDoOutput turns the
            // connection into a POST that carries the copied body.
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + apiIp + exchange.getRequestURI()).openConnection();
            conn.setDoOutput(true);
            try (InputStream in = exchange.getRequestBody(); OutputStream out = conn.getOutputStream()) {
                in.transferTo(out);
            }
            byte[] answer = conn.getInputStream().readAllBytes();
            // A length of 0 selects chunked transfer, so the two writes can reach the client as
            // separate chunks.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer, 0, 8);
                out.flush();
                // The pause lets the handler's first read get only the first 8 bytes.
                Thread.sleep(200);
                out.write(answer, 8, answer.length - 8);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        relay.start();
        try {
            JSONObject settings = new RequestHandler("127.0.0.1:" + relay.getAddress().getPort(), DEVICE_ID, "QuavebexTVGO").handleRequest(request("MwGetSettings"));
            assertNotNull(settings.getJSONObject("setting"));
        } finally {
            // Stops the relay and frees its port even when an assertion fails.
            relay.stop(0);
        }
    }
}
