/*
 * Checks a fresh install: the first launch registers the device before the intro shows, and
 * continue leads to the TV channels.
 */
package sk.quavebex.smartiptv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends ServerTestBase {

    @Test
    public void freshInstallRegistersShowsTheIntroAndThenTheTvChannels() throws Exception {
        MainActivity activity = launch();
        runUntil("the intro", () -> shows(activity, R.id.continue_textView));
        // The registered flag is already set while the intro shows.
        assertTrue(prefs().getBoolean("registered", false));

        activity.findViewById(R.id.continue_textView).performClick();
        runUntil("the TV channels", () -> texts(activity).contains("Metro TV") && texts(activity).contains("News 24"));
    }
}
