/*
 * Plays an archived News 24 programme from its guide, seeks it by dragging the seek bar and goes
 * back to live TV, all under Robolectric against the test server. The programme is chosen with
 * ReminderTest's helpers, and the guide's button starts the archive in the activity's TV fragment.
 * The drag is sent only after the bar is shown and has a length, and only once playback has passed
 * the programme's start. The check afterwards needs exactly one player page that still holds a
 * player.
 */
package sk.quavebex.smartiptv;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.fragments.TVFragment;
import sk.quavebex.smartiptv.fragments.TVPlayerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EpgArchiveTest extends ServerTestBase {

    @Test
    public void archivedProgrammeFromTheEpgPlaysSeeksAndBackGoesLive() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        ReminderTest.openChannel(activity, "News 24");
        Programme programme = ReminderTest.showLastProgramme(activity, -1);
        assertTrue(programme.archived);

        activity.findViewById(R.id.button).performClick();
        TVFragment tv = activity.tvFragment;
        runUntil("the archive", () -> tv.seekBar.isShown() && tv.seekBar.getMax() > 0);
        // The recording starts 2 minutes before the programme, which it plays from.
        assertEquals(120000, tv.fromStart);
        assertTrue(texts(activity).contains(programme.title));
        // 121000 is one second past the 120000 ms offset, so the programme itself is playing
        // before the drag begins.
        runUntil("the programme running", () -> tv.seekBar.getProgress() > 121000);

        // A drag along the bar seeks the player to where it is let go.
        SeekBar bar = tv.seekBar;
        long down = SystemClock.uptimeMillis();
        // The press lands at a tenth of the width, the move reaches half and the release comes at
        // three quarters, so the press point and the release point give clearly different
        // positions.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, bar.getWidth() / 10f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, bar.getHeight() / 2f, 0));
        // Runs the work posted by the touch events before the bar and the player are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Past half means the bar followed the release at three quarters, not the press at one
        // tenth.
        assertTrue(bar.getProgress() > bar.getMax() / 2);
        int players = 0;
        for (Fragment page : tv.getChildFragmentManager().getFragments()) {
            if (page instanceof TVPlayerFragment && ((TVPlayerFragment) page).player != null) {
                // The player's position may differ from the bar by up to 1000 ms.
                assertEquals(bar.getProgress(), ((TVPlayerFragment) page).player.getCurrentPosition(), 1000);
                players++;
            }
        }
        // Exactly one page may hold a player, so no second stream plays behind the archive.
        assertEquals(1, players);

        activity.onBackPressed();
        runUntil("live again", () -> !tv.isArchivePlaying && shows(activity, R.id.controls_layout));
        assertTrue(texts(activity).contains("News 24"));
    }
}
