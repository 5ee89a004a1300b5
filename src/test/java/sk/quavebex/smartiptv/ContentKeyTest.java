package sk.quavebex.smartiptv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static sk.quavebex.smartiptv.LiveTvTest.open;
import static sk.quavebex.smartiptv.LiveTvTest.plays;

@RunWith(RobolectricTestRunner.class)
public class ContentKeyTest extends ServerTestBase {

    @Test
    public void theStreamKeyComesForTheAccountsChannelsOnly() throws Exception {
        MainActivity activity = launchToChannels("jana@example.com", "jana-1234");
        // Kids Club's playlists name encrypted-file://key/106; the player loads them with their key
        open(activity, "Kids Club");
        runUntil("Kids Club playing", () -> plays(activity, "Kids Club"));

        try (InputStream key = new URL("encrypted-file://key/106").openStream()) {
            assertEquals(16, key.available());
        }
        // Late Night is in no package of the account: the player's reader gets an IOException
        assertThrows(IOException.class, () -> new URL("encrypted-file://key/105").openStream());
    }
}
