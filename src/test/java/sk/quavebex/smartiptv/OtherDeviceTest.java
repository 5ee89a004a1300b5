/*
 * Signs in, plays Kids Club and opens the device dialog, then sends the channel to the first
 * listed device. It checks the switch the server recorded for that device and content. It then
 * opens the cache dialog and compares its first texts in order.
 */
package sk.quavebex.smartiptv;

import android.app.Dialog;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static sk.quavebex.smartiptv.LiveTvTest.open;
import static sk.quavebex.smartiptv.LiveTvTest.plays;

@RunWith(RobolectricTestRunner.class)
public class OtherDeviceTest extends ServerTestBase {

    @Test
    public void theChannelIsSentToAnotherDeviceAndItsCacheServerShown() throws Exception {
        MainActivity activity = launchToChannels("jana@example.com", "jana-1234");
        open(activity, "Kids Club");
        runUntil("Kids Club playing", () -> plays(activity, "Kids Club"));

        click(activity.getWindow(), R.id.device_button);
        runUntil("the devices", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.device_listView) != null);
        Dialog devices = ShadowDialog.getLatestDialog();
        ListView list = devices.findViewById(R.id.device_listView);
        assertEquals(2, list.getCount()); // the bedroom box allows no remote access
        // The row view is built by the adapter at call time, so the click works on an unlaid list;
        // position 0 picks the first device.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        runUntil("the switch", () -> "OK".equals(toast()));
        JSONObject sw = server.getSwitches().get(0);
        // The device and the content id are joined with a space, so one assertion checks both
        // fields of the first recorded switch.
        assertEquals("stb-0a1b2c3d 106", sw.getString("device") + " " + sw.getString("id_content"));

        click(activity.getWindow(), R.id.cache_button);
        List<String> cache = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Only the first five texts of the cache dialog are compared, in their order: the host,
        // the protocol and three numeric values.
        assertEquals(Arrays.asList("ke1.cache.example.net", "HLS", "312.7", "48.7164", "21.2611"), cache.subList(0, 5));
    }
}
