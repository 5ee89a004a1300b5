/*
 * Exercises the sign-in form against the local server and uses the server's log as the mailbox:
 * confirmation links and reset passwords are read from its log lines. The tests cover an empty
 * form, a wrong password followed by a reset and a sign-in with the new password, and confirmation
 * by mail, both while the activity runs and after it was left. They also cover the
 * password-visibility toggle and a sign-in while the server is down. Each test starts from the
 * intro's sign-in button through openSignIn.
 */
package sk.quavebex.smartiptv;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTestBase {

    private MainActivity openSignIn() throws InterruptedException {
        MainActivity activity = launch();
        runUntil("the intro", () -> shows(activity, R.id.sign_in_button));
        click(activity.getWindow(), R.id.sign_in_button);
        runUntil("the sign-in form", () -> shows(activity, R.id.password_editText));
        return activity;
    }

    /**
     * Scans from the end so that the newest matching line wins when earlier steps logged the same
     * text; it returns null when nothing matches, which signInWaitingForTheMail uses as its wait
     * condition.
     */
    private String lastLogLine(String part) {
        List<String> log = server.getLog();
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).contains(part)) return log.get(i);
        }
        return null;
    }

    /** Signs in with an account that asks for a confirmation by mail, and waits for that mail. */
    private void signInWaitingForTheMail(MainActivity activity) throws InterruptedException {
        type(activity.getWindow(), R.id.username_editText, "peter@example.com");
        type(activity.getWindow(), R.id.password_editText, "peter-5678");
        click(activity.getWindow(), R.id.sign_in_button);
        runUntil("the confirmation mail", () -> lastLogLine("/confirm?ping=") != null);
    }

    /** Opens the confirmation link of the mail, as the user does. */
    private void confirm() throws Exception {
        String line = lastLogLine("/confirm?ping=");
        HttpURLConnection confirm = (HttpURLConnection) new URL(line.substring(line.indexOf("http://"))).openConnection();
        assertEquals(200, confirm.getResponseCode());
    }

    @Test
    public void aWrongPasswordLeadsToAResetAndTheNewPasswordSignsIn() throws Exception {
        MainActivity activity = openSignIn();
        // With both fields empty, the sign-in answers at once with a toast and needs no looper
        // run.
        click(activity.getWindow(), R.id.sign_in_button);
        assertEquals(activity.getString(R.string.type_login_information), toast());

        type(activity.getWindow(), R.id.username_editText, "jana@example.com");
        type(activity.getWindow(), R.id.password_editText, "jana-0000");
        click(activity.getWindow(), R.id.sign_in_button);
        // Waits until the latest dialog is the one that offers a reset.
        runUntil("the wrong-password dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.reset_button) != null);
        click(ShadowDialog.getLatestDialog().getWindow(), R.id.reset_button);

        Dialog reset = ShadowDialog.getLatestDialog();
        type(reset.getWindow(), R.id.username_editText, "jana@example.com");
        click(reset.getWindow(), R.id.send_button);
        // The answer dialog must have its close button and the sent message formatted with the
        // address that was entered.
        runUntil("the reset answer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.button) != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                activity.getString(R.string.text_reset_password_sent, "jana@example.com")));
        click(ShadowDialog.getLatestDialog().getWindow(), R.id.button);

        String line = lastLogLine("your new password is ");
        // The new password is the last space-separated word of the log line: "... your new
        // password is abc" gives "abc".
        type(activity.getWindow(), R.id.password_editText, line.substring(line.lastIndexOf(' ') + 1));
        click(activity.getWindow(), R.id.sign_in_button);
        runUntil("the channels of a signed-in user", () -> texts(activity).contains("Kids Club"));
        assertTrue(prefs().getBoolean("user_registration", false));
    }

    @Test
    public void aSignInWaitsForTheConfirmationFromTheMail() throws Exception {
        MainActivity activity = openSignIn();
        signInWaitingForTheMail(activity);
        // While the confirmation is pending, the dialog stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        confirm();
        runUntil("the channels of a signed-in user", () -> texts(activity).contains("Sport Arena") && texts(activity).contains("Kids Club"));
        assertTrue(prefs().getBoolean("user_registration", false));
    }

    @Test
    public void thePasswordShownStaysTextAndASignInWithoutTheServerSaysSo() throws Exception {
        MainActivity activity = openSignIn();
        click(activity.getWindow(), R.id.password_visibility_imageButton);
        EditText password = activity.findViewById(R.id.password_editText);
        // After the toggle, the field must hold plain text of the visible-password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());

        // With the server stopped, the sign-in request cannot connect, and the latest dialog must
        // say so.
        server.stop();
        type(activity.getWindow(), R.id.username_editText, "jana@example.com");
        type(activity.getWindow(), R.id.password_editText, "jana-1234");
        click(activity.getWindow(), R.id.sign_in_button);
        runUntil("the failed sign-in", () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.message_fail_connect)));
    }

    @Test
    public void aSignInGoesOnAfterTheProgramWasLeftForTheMail() throws Exception {
        MainActivity activity = openSignIn();
        signInWaitingForTheMail(activity);
        // a ping under way ends before the user leaves for the mail
        Thread.sleep(500);
        // Runs the handlers that the finished ping posted before pause and stop take the activity
        // into the background.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop();

        confirm();
        // Bringing the activity back must resume the pending sign-in, which now finds the
        // confirmed account.
        controller.start().resume();
        runUntil("the channels of a signed-in user", () -> texts(activity).contains("Sport Arena") && texts(activity).contains("Kids Club"));
        assertTrue(prefs().getBoolean("user_registration", false));
    }
}
