/*
 * Plays archive programmes and checks the player controls and the daily watch limits. play() opens
 * the archive from the menu, searches for a title, taps the first result and waits until the
 * fragment reports a playing player. The limit tests first store today's elapsed time for a
 * channel through the content provider, a few seconds under its limit, so that a short playback
 * crosses it. They then read the stored time back to see that the playback was added. One test
 * walks through the controls and leaves. Another checks that an anonymous viewer is stopped and
 * offered sign-in, and the last that a signed-in promo channel is stopped and offers its packages.
 */
package sk.quavebex.smartiptv;

import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.quavebex.smartiptv.contentprovider.QuavebexContentProvider;
import sk.quavebex.smartiptv.fragments.BigArchiveFragment;
import sk.quavebex.smartiptv.fragments.PackagesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quavebex.smartiptv.ArchiveBrowserTest.archive;
import static sk.quavebex.smartiptv.ArchiveBrowserTest.tap;

@RunWith(RobolectricTestRunner.class)
public class ArchivePlayerTest extends ServerTestBase {

    /** Opens the archive, searches it and plays the first programme found. */
    static BigArchiveFragment play(MainActivity activity, String title) throws InterruptedException {
        menu(activity, R.id.archive);
        runUntil("the genres", () -> texts(activity).contains("Movies"));
        BigArchiveFragment archive = archive(activity);
        archive.searchEditText.setText(title);
        archive.searchButton.performClick();
        // Both flags are needed because the list level can show before its download ends.
        runUntil("the programmes found", () -> archive.mainListPresent && !archive.downloadingItems);
        tap(archive.listBrowserMain, 0);
        runUntil("the programme playing", () -> archive.isVideoPlaying && archive.playerPresent);
        return archive;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Today's watched time already stored for a channel, as a viewer or (promo 1) signed in. */
    static void watched(String channelId, int promo, long elapsed) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        // The current time places the record within today.
        values.put("date", System.currentTimeMillis());
        values.put("elapsed_time", elapsed);
        values.put("promo", promo);
        RuntimeEnvironment.getApplication().getContentResolver().insert(QuavebexContentProvider.CONTENT_URI_LIMIT, values);
    }

    static long storedElapsed(String channelId) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(QuavebexContentProvider.CONTENT_URI_LIMIT,
                new String[]{"elapsed_time"}, "channel_id = ?", new String[]{channelId}, null)) {
            // Fails, rather than returning a default, when the channel has no row.
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }

    @Test
    public void playPauseSeekAspectLanguageFullscreenAndLeave() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        BigArchiveFragment archive = play(activity, "Nature trails");
        // the recording starts two minutes early; the player starts at the programme
        assertTrue(text(activity, R.id.program_start_textView).startsWith("09:00"));
        assertEquals("Metro TV", text(activity, R.id.programme_name_textView));

        // Each tap toggles playWhenReady, first off and then back on.
        activity.findViewById(R.id.play_pause_button).performClick();
        assertFalse(archive.player.getPlayWhenReady());
        activity.findViewById(R.id.play_pause_button).performClick();
        assertTrue(archive.player.getPlayWhenReady());

        SeekBar seekBar = activity.findViewById(R.id.live_tv_progressBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener is called by hand around setProgress, the way a user's drag brackets the
        // change.
        drag.onStartTrackingTouch(seekBar);
        // The player shows 09:00 at the start, two minutes into a recording that begins at 08:58.
        // A progress of 3600000 ms, one hour, therefore reads 09:58, so the bar counts from the
        // recording start.
        seekBar.setProgress(3600000);
        drag.onStopTrackingTouch(seekBar);
        runUntil("the new position", () -> text(activity, R.id.program_start_textView).startsWith("09:58"));

        activity.findViewById(R.id.aspect_ratio_button).performClick();
        // One tap of the aspect button switches to the fullscreen mode named in the quality label.
        assertEquals(activity.getString(R.string.fullscreen), text(activity, R.id.quality_textView));
        activity.findViewById(R.id.language_button).performClick();
        // One tap of the language button moves to the second of two audio tracks.
        assertEquals("2/2", text(activity, R.id.audio_track_textView));

        activity.findViewById(R.id.fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // The first back press only leaves fullscreen and restores portrait; the second one closes
        // the player.
        activity.onBackPressed();
        assertFalse(archive.isTvFullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        activity.onBackPressed();
        runUntil("the player closed", () -> !archive.playerPresent);
        // Closing the player releases it and returns to the programme list.
        assertNull(archive.player);
        assertTrue(archive.mainListPresent);
    }

    @Test
    public void viewerStopsAtTheChannelLimitKeepsTheTimeAndIsOfferedSignIn() throws Exception {
        // 3595000 ms is five seconds short of an hour, so a few seconds of playback cross the
        // viewer limit checked below.
        watched("101", 0, 3595000);
        MainActivity activity = launchToChannels(null, null);
        BigArchiveFragment archive = play(activity, "Nature trails");
        runUntil("the limit", () -> shows(activity, R.id.action_layout));
        assertFalse(archive.isVideoPlaying);
        // The time played before the stop was added to the stored record.
        assertTrue(storedElapsed("101") > 3600000);

        // The button offered at the limit leads to the intro screen, where the viewer can go on to
        // sign in.
        activity.findViewById(R.id.action_button).performClick();
        runUntil("the intro", () -> shows(activity, R.id.continue_textView));
    }

    @Test
    public void signedInPromoChannelStopsAtItsLimitAndOffersItsPackages() throws Exception {
        // 295000 ms is five seconds under the 300000 ms that the stored time must exceed after the
        // promo channel is stopped.
        watched("104", 1, 295000);
        MainActivity activity = launchToChannels("jana@example.com", "jana-1234");
        play(activity, "Tennis");
        runUntil("the limit", () -> texts(activity).contains(activity.getString(R.string.buy_package)));
        assertTrue(storedElapsed("104") > 300000);

        // Tapping the limit text leaves the archive for the packages screen, which receives the
        // channel's id.
        activity.findViewById(R.id.limit_textView).performClick();
        runUntil("the packages", () -> archive(activity) == null);
        assertEquals("104", ((PackagesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content)).channelId);
    }
}
