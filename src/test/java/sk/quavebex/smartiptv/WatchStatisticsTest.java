/*
 * Checks that leaving the player posts exactly one watch-time statistics line for the opened
 * channel to the middleware server. It shortens the server's collect time by editing its private
 * settings through reflection, opens News 24 from the channel list, waits until it plays and more
 * than three seconds pass, then presses back and waits for a line to arrive.
 */
package sk.quavebex.smartiptv;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import middleware.MiddlewareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sk.quavebex.smartiptv.LiveTvTest.open;
import static sk.quavebex.smartiptv.LiveTvTest.plays;

@RunWith(RobolectricTestRunner.class)
public class WatchStatisticsTest extends ServerTestBase {

    @Test
    public void theWatchTimeIsPostedOnLeavingThePlayer() throws Exception {
        // The app sends a channel's line once it has the collect time; 2 s here instead of the
        // data file's 60 s, as the player counts real seconds.
        Field settings = MiddlewareServer.class.getDeclaredField("settings");
        settings.setAccessible(true);
        ((JSONObject) settings.get(server)).put("stats_collect_time", 2);
        MainActivity activity = launchToChannels(null, null);

        open(activity, "News 24");
        runUntil("News 24 playing", () -> plays(activity, "News 24"));
        long start = System.currentTimeMillis();
        // Over 3 s, so the watched time is past the 2 s collect time set above.
        runUntil("3 s of watching", () -> System.currentTimeMillis() - start > 3000);
        activity.onBackPressed();
        runUntil("the statistics", () -> !server.getStatisticsLines().isEmpty());

        List<String> lines = server.getStatisticsLines();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("watch,device_id=" + DEVICE_ID + ",content_id=102,mobile=1 value="));
    }
}
