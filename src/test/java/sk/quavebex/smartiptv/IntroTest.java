/*
 * Starts the app with no account: an ad with a countdown comes first, and closing it leads to the
 * intro with its texts and its sign-in and sign-up buttons. Continuing without signing in reaches
 * the TV channels. Opening sign-in from the drawer on the same day shows the intro again without
 * the ad.
 */
package sk.quavebex.smartiptv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntroTest extends ServerTestBase {

    @Test
    public void showsTheAdOnceADayThenTheIntroWithItsButtonsAndContinuesAsATrial() throws Exception {
        MainActivity activity = launch();
        runUntil("the ad", () -> shows(activity, R.id.countdown_progressBar));
        // The intro's continue link stays hidden while the ad is shown.
        assertFalse(shows(activity, R.id.continue_textView));
        // The ad is closed with its close image, without waiting for the countdown.
        click(activity.getWindow(), R.id.close_imageView);
        runUntil("the intro", () -> shows(activity, R.id.continue_textView));
        assertTrue(texts(activity).containsAll(Arrays.asList("Television everywhere",
                "Live channels, radio and a week of archive", "Sign in", "Sign up")));

        click(activity.getWindow(), R.id.continue_textView);
        // The channel list is reached with no credentials, as a trial.
        runUntil("the TV channels", () -> texts(activity).contains("Metro TV"));

        // the drawer's sign-in item opens the intro again, now without the ad of the same day
        menu(activity, R.id.login);
        runUntil("the intro again", () -> shows(activity, R.id.sign_in_button));
        assertFalse(shows(activity, R.id.countdown_progressBar));
    }
}
