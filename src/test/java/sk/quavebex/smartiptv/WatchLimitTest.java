/*
 * Tests the daily watch limits of promo channels, with rows seeded straight into the content
 * provider's limit table beforehand. Rows are keyed by channel id, day and promo flag, where 0 is
 * anonymous and 1 signed in. The tests read the limit text, the stop button and the player field
 * of a channel's page. They check that a spent channel stops and offers sign-in or a package, that
 * a row from yesterday does not count today, and that watch time survives a rebuffer.
 */
package sk.quavebex.smartiptv;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.quavebex.smartiptv.contentprovider.QuavebexContentProvider;
import sk.quavebex.smartiptv.fragments.TVPlayerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sk.quavebex.smartiptv.LiveTvTest.open;
import static sk.quavebex.smartiptv.LiveTvTest.page;
import static sk.quavebex.smartiptv.LiveTvTest.plays;

@RunWith(RobolectricTestRunner.class)
public class WatchLimitTest extends ServerTestBase {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** A watch time kept for the channel on that day; promo 0 for anonymous viewers, 1 signed in. */
    private static void kept(String channelId, int promo, long date, long elapsedMs) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("date", date);
        values.put("elapsed_time", elapsedMs);
        values.put("promo", promo);
        RuntimeEnvironment.getApplication().getContentResolver().insert(QuavebexContentProvider.CONTENT_URI_LIMIT, values);
    }

    /**
     * Returns the elapsed time of the first row matching channel and promo, or -1 when there is no
     * row.
     */
    private static long kept(String channelId, int promo) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(QuavebexContentProvider.CONTENT_URI_LIMIT,
                new String[]{"elapsed_time"}, "channel_id = ? AND promo = ?", new String[]{channelId, String.valueOf(promo)}, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    private static String limitText(MainActivity activity) {
        // Gives an empty string when the limit text is hidden, so tests can compare against "" as
        // well as read the countdown.
        return activity.limitTextView.isShown() ? activity.limitTextView.getText().toString() : "";
    }

    @Test
    public void theFreeTimeOfTheDayRunsOutAndSignInIsOffered() throws Exception {
        // With 297000 ms already kept, the countdown is expected to read 00:03, that is 3 s left.
        kept("103", 0, System.currentTimeMillis(), 297000); // 297 of Cinema Plus's 300 s today
        // This row is dated a day back; it must not count today, which is why this channel later
        // shows a full 05:00.
        kept("104", 0, System.currentTimeMillis() - DAY, 300000); // Sport Arena's 300 s, yesterday
        MainActivity activity = launchToChannels(null, null);

        open(activity, "Cinema Plus");
        runUntil("the countdown", () -> limitText(activity).endsWith(" 00:03"));
        TVPlayerFragment cinema = page(activity, "Cinema Plus");
        runUntil("the stop", () -> shows(activity, R.id.action_button));
        // When time runs out, the player is released and the field is set to null.
        assertNull(cinema.player);
        assertTrue(limitText(activity).endsWith(" 00:00"));
        // The stored time must reach the full 300000 ms once the channel stops.
        assertTrue(kept("103", 0) >= 300000);

        // the next promo channel hides the spent one's message and has a new day's time
        ViewPager pager = activity.findViewById(R.id.channel_viewPager);
        // Moves to the next page; the spent channel's limit text must be hidden at once.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertEquals("", limitText(activity));
        runUntil("Sport Arena counting down", () -> plays(activity, "Sport Arena") && limitText(activity).endsWith(" 05:00"));
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        // Back on the spent channel, its 00:00 message shows again.
        assertTrue(limitText(activity).endsWith(" 00:00"));

        // For an anonymous viewer, the stop button leads back to the intro, where sign-in is
        // offered.
        click(activity.getWindow(), R.id.action_button);
        runUntil("the intro", () -> shows(activity, R.id.continue_textView));
    }

    @Test
    public void aSignedInViewerIsOfferedThePackageOfASpentPromoChannel() throws Exception {
        // A signed-in row (promo 1) with 299000 ms kept leaves one second before the stop.
        kept("104", 1, System.currentTimeMillis(), 299000);
        MainActivity activity = launchToChannels("jana@example.com", "jana-1234");

        open(activity, "Sport Arena");
        runUntil("the stop", () -> shows(activity, R.id.action_button));
        assertEquals(activity.getString(R.string.buy_package), ((android.widget.Button) activity.findViewById(R.id.action_button)).getText().toString());
        click(activity.getWindow(), R.id.action_button);
        // The button opens the package screen; the test waits for the activity's present field to
        // read 19 and for a package text to show.
        runUntil("the package with that channel", () -> activity.present == 19 && texts(activity).contains("Sport"));
    }

    @Test
    public void timeWatchedBeforeTheStreamRebuffersStaysCounted() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        open(activity, "Cinema Plus");
        runUntil("Cinema Plus playing", () -> plays(activity, "Cinema Plus"));
        TVPlayerFragment cinema = page(activity, "Cinema Plus");
        long start = System.currentTimeMillis();
        // Waits by wall-clock time, because the watch time is measured in real milliseconds.
        runUntil("3 s of watching", () -> System.currentTimeMillis() - start > 3000);
        // The stand-in player buffers again on a seek, as a stalled stream does, and is ready again.
        cinema.player.seekTo(cinema.player.getCurrentPosition());
        runUntil("a second more", () -> System.currentTimeMillis() - start > 4000);
        activity.onBackPressed();
        runUntil("the player released", () -> cinema.player == null);
        // At least 3000 ms must be stored, so time watched before the rebuffer was not lost when
        // the player was released.
        assertTrue(kept("103", 0) >= 3000);
    }
}
