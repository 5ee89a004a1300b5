/*
 * Tests the live TV screen and provides the lookups that other tests use: page finds a channel's
 * player fragment, plays tells whether it is playing, and open taps a channel's tile. The test
 * stores the Zoom aspect ratio in settings, then opens Metro TV and checks its labels and stream
 * address. It works the quality, audio track, aspect ratio, pause and fullscreen controls, swipes
 * to News 24 and presses back out to the channel list.
 */
package sk.quavebex.smartiptv;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quavebex.smartiptv.fragments.TVPlayerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest extends ServerTestBase {

    /** The player page of that channel on the live TV screen, once it exists. */
    static TVPlayerFragment page(MainActivity activity, String name) {
        // Returns null until the TV fragment exists and is attached, so callers poll it inside
        // runUntil.
        if (activity.tvFragment == null || !activity.tvFragment.isAdded()) return null;
        for (Fragment f : activity.tvFragment.getChildFragmentManager().getFragments()) {
            // The first child fragment whose channel has exactly this name wins.
            if (f instanceof TVPlayerFragment && ((TVPlayerFragment) f).channel.name.equals(name)) return (TVPlayerFragment) f;
        }
        return null;
    }

    static boolean plays(MainActivity activity, String name) {
        // Both lookups must find the page, and its flag must show video playing.
        return page(activity, name) != null && page(activity, name).isVideoPlaying;
    }

    /** Taps the tile of the channel shown with that name. */
    static void open(MainActivity activity, String name) {
        // A shown label with exactly this text must exist. The climb then goes up the parents to
        // the nearest view with a click listener, which is the tile.
        View view = find(activity.getWindow().getDecorView(), name);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        // Searches depth first, in child order, and returns the first shown TextView whose text
        // matches exactly.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        // The ViewGroup check is in the loop condition, so a view with no children ends the loop
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String label(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aChannelPlaysIsControlledAndSwipedToTheNext() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        menu(activity, R.id.settings);
        runUntil("the settings", () -> shows(activity, R.id.format_spinner));
        ((Spinner) activity.findViewById(R.id.format_spinner)).setSelection(2); // Zoom
        // The spinner's choice is kept in DefaultAspectRatio, and 2 is the Zoom entry selected
        // above.
        runUntil("the aspect ratio kept", () -> prefs().getInt("DefaultAspectRatio", 0) == 2);
        menu(activity, R.id.live_tv);
        // The first channel's current programme must be loaded, because the label check below ends
        // with its title.
        runUntil("the TV channels and what is on", () -> texts(activity).contains("Metro TV") && MainActivity.channelsTv.get(0).actual != null);

        open(activity, "Metro TV");
        runUntil("Metro TV playing", () -> plays(activity, "Metro TV"));
        TVPlayerFragment metro = page(activity, "Metro TV");
        assertEquals("Metro TV", label(activity, R.id.programme_name_textView));
        assertTrue(label(activity, R.id.actual_textView).endsWith(metro.channel.actual.title));
        assertTrue(metro.playUri.endsWith("/hls/101/2.m3u8")); // HD, the default quality mark

        // One press changes HD to SD, and the player switches to the stream ending in 1.m3u8.
        click(activity.getWindow(), R.id.quality_button);
        assertEquals("SD", label(activity, R.id.quality_textView));
        runUntil("the SD stream playing", () -> metro.isVideoPlaying && metro.playUri.endsWith("/hls/101/1.m3u8"));
        click(activity.getWindow(), R.id.language_button);
        // The channel has two audio tracks: the first press moves to 2/2 and the second wraps
        // round to 1/2.
        assertEquals("2/2", label(activity, R.id.audio_track_textView));
        click(activity.getWindow(), R.id.language_button);
        assertEquals("1/2", label(activity, R.id.audio_track_textView));
        click(activity.getWindow(), R.id.aspect_ratio_button);
        assertEquals(activity.getString(R.string.ratio_16_9), label(activity, R.id.quality_textView)); // the one after Zoom

        click(activity.getWindow(), R.id.play_pause_button);
        // Pausing clears both the page's playing flag and the player's play-when-ready.
        runUntil("paused", () -> !metro.isVideoPlaying && !metro.player.getPlayWhenReady());
        click(activity.getWindow(), R.id.play_pause_button);
        runUntil("playing again", () -> metro.isVideoPlaying);

        // The height before fullscreen, which back must bring back.
        int height = activity.tvFragment.tvLayout.getLayoutParams().height;
        click(activity.getWindow(), R.id.fullscreen_button);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.tvFragment.tvLayout.getLayoutParams().height);
        // In fullscreen, back only leaves fullscreen, and the screen stays on the player.
        activity.onBackPressed();
        assertFalse(MainActivity.isTvFullscreen);
        assertEquals(height, activity.tvFragment.tvLayout.getLayoutParams().height);

        ((ViewPager) activity.findViewById(R.id.channel_viewPager)).setCurrentItem(1);
        runUntil("News 24 playing", () -> plays(activity, "News 24"));
        // Moving to the next page releases Metro TV's player.
        assertNull(metro.player);
        activity.onBackPressed();
        // The second back leaves the player for the channel list, where present is 0.
        runUntil("the channel list", () -> activity.present == 0 && texts(activity).contains("Metro TV"));
    }
}
