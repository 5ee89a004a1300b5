package quavebex.sk.apicomunication.io;

import java.io.IOException;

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

    private JSONObject request(String function) throws Exception {
        return new JSONObject().put("function", function).put("mac_address", DEVICE_ID).put("ip_address", "")
                .put("username", DEVICE_ID).put("device", Device.getDevice(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void registeredDeviceGetsItsSettingsAndAnUnknownOneNothing() throws Exception {
        assertNotNull(new RequestHandler(apiIp, "QuavebexTVGO").handleRequest(request("Register")));

        JSONObject settings = new RequestHandler(apiIp, DEVICE_ID, "QuavebexTVGO").handleRequest(request("MwGetSettings"));
        assertEquals(200, settings.optInt("code", 200));
        assertNotNull(settings.getJSONObject("setting").getJSONObject("data").optString("channel_stats_url", null));

        // the server can't key it, so it answers nothing decryptable; the app's tasks take the error as null
        RequestHandler unknown = new RequestHandler(apiIp, "0000000000000000", "QuavebexTVGO");
        assertThrows(IOException.class, () -> unknown.handleRequest(request("MwGetSettings")));
    }
}
