/*
 * Drives MainActivity's account screen, opened from the navigation footer, against the test
 * server. The first test checks the account details and the merged package rows, then signs out
 * and reopens the screen, which now shows the login form. It then signs in twice: a wrong password
 * leaves the device unregistered, and the right one stores the password and loads the signed-in
 * channels. The second test stops the server and expects the connection error on the account
 * screen.
 */
package sk.quavebex.smartiptv;

import android.os.Looper;
import android.view.Window;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {

    @Test
    public void showsTheAccountWithItsPackagesSignsOutAndSignsInByTheLoginForm() throws Exception {
        MainActivity activity = launchToChannels("jana@example.com", "jana-1234");
        Window window = activity.getWindow();
        click(window, R.id.nav_footer_layout);
        runUntil("the account", () -> shows(activity, R.id.account_include) && texts(activity).contains("Basic"));
        assertTrue(texts(activity).contains("jana@example.com"));
        // Basic for 30 days and again for 10 days inside them: one row, with the widest validity
        assertEquals(1, ((ListView) activity.findViewById(R.id.package_listView)).getCount());

        // signs out, and taps the account footer again before the server's new settings arrive
        click(window, R.id.logout_button);
        // Runs main-looper tasks one at a time until the sign-out toast shows, with its own
        // 30-second limit. The short sleep gives work on other threads time to post its results.
        long end = System.currentTimeMillis() + 30000;
        while (!activity.getString(R.string.logout_success).equals(toast())) {
            assertTrue("timed out waiting for the sign-out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        // The default of true means this passes only if sign-out wrote false.
        assertFalse(prefs().getBoolean("user_registration", true));
        click(window, R.id.nav_footer_layout);
        runUntil("the login form", () -> shows(activity, R.id.login_include));
        runUntil("the anonymous settings", () -> prefs().getBoolean("isAnonymous", false));

        type(window, R.id.username_editText, "jana@example.com");
        type(window, R.id.password_editText, "jana-0000");
        click(window, R.id.login_button);
        // Waits for the toast to change from the sign-out message, which marks any answer to the
        // login attempt.
        runUntil("an answer", () -> !activity.getString(R.string.logout_success).equals(toast()));
        assertEquals(activity.getString(R.string.wrong_credencialsregissrere), toast());
        assertFalse(prefs().getBoolean("user_registration", true));

        type(window, R.id.password_editText, "jana-1234");
        click(window, R.id.login_button);
        runUntil("the signed-in channels", () -> activity.getString(R.string.login_success).equals(toast())
                && !prefs().getBoolean("isAnonymous", true) && texts(activity).contains("Kids Club"));
        // The stored password is the one from the successful attempt, not the rejected one.
        assertEquals("jana-1234", prefs().getString("password", null));
    }

    @Test
    public void theAccountScreenSaysWhenTheServerCannotBeReached() throws Exception {
        MainActivity activity = launchToChannels("jana@example.com", "jana-1234");
        // The server stops after launch, so only the requests made from here on fail.
        server.stop();
        click(activity.getWindow(), R.id.nav_footer_layout);
        runUntil("the connection error", () -> shows(activity, R.id.error_textView));
        assertTrue(texts(activity).contains(activity.getString(R.string.fail_to_connect_to_server)));
    }
}
