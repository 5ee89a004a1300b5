package sk.quavebex.smartiptv;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.fragments.TVFragment;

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
        runUntil("the programme running", () -> tv.seekBar.getProgress() > 121000);

        // A drag to three quarters of the bar seeks there.
        SeekBar bar = tv.seekBar;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, bar.getWidth() / 10f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, bar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        long position = activity.tvFragment.getChildFragmentManager().getFragments().isEmpty() ? 0 : bar.getProgress();
        assertTrue(Math.abs(position - bar.getMax() * 3 / 4) < bar.getMax() / 50);

        activity.onBackPressed();
        runUntil("live again", () -> !tv.isArchivePlaying && shows(activity, R.id.controls_layout));
        assertTrue(texts(activity).contains("News 24"));
    }
}
