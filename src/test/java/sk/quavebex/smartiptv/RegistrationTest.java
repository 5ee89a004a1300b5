/*
 * Tests sign-up. By e-mail, it checks the empty-name and password-mismatch toasts, the
 * taken-address dialog, and the activation mail followed by the sign-in form. By phone, it reads
 * the SMS code from the server log, checks that a wrong code is refused and that the right one
 * signs in and stores the user. A last test checks the code's visibility toggle and the failure
 * dialog when the server is stopped.
 */
package sk.quavebex.smartiptv;

import android.text.InputType;
import android.view.Window;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends ServerTestBase {

    /**
     * The intro's sign-up button must be showing before it is tapped, and the form's username
     * field before the caller types.
     */
    private MainActivity openRegistration() throws InterruptedException {
        MainActivity activity = launch();
        runUntil("the intro", () -> shows(activity, R.id.sign_up_button));
        click(activity.getWindow(), R.id.sign_up_button);
        runUntil("the registration form", () -> shows(activity, R.id.username_editText));
        return activity;
    }

    /**
     * A phone number as the username leads to the SMS code step instead of the password form.
     */
    private static void toTheSmsCode(MainActivity activity, String phone) throws InterruptedException {
        type(activity.getWindow(), R.id.username_editText, phone);
        click(activity.getWindow(), R.id.sign_up_button);
        runUntil("the SMS code form", () -> shows(activity, R.id.sms_password_editText));
    }

    private String logged(String part) {
        // Returns the first server log line containing part, or null if none does.
        for (String line : server.getLog()) if (line.contains(part)) return line;
        return null;
    }

    private static boolean dialogSays(String text) {
        // True only when the newest dialog exists, is showing and contains the text.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text);
    }

    @Test
    public void registersByEmailAndOffersToSignInAfterTheActivationMail() throws Exception {
        MainActivity activity = openRegistration();
        Window window = activity.getWindow();
        // An empty username is refused at once with a toast.
        click(window, R.id.sign_up_button);
        assertEquals(activity.getString(R.string.type_username), toast());

        type(window, R.id.username_editText, "jana@example.com");
        click(window, R.id.sign_up_button);
        runUntil("the password form", () -> shows(activity, R.id.repeat_password_editText));
        type(window, R.id.password_editText, "secret-1");
        type(window, R.id.repeat_password_editText, "secret-2");
        click(window, R.id.sign_up_button);
        // Mismatched passwords are refused locally, so the toast is checked with no wait.
        assertEquals(activity.getString(R.string.wrong_password_entered), toast());
        type(window, R.id.repeat_password_editText, "secret-1");
        click(window, R.id.sign_up_button);
        // The same address signs in elsewhere in these tests, so the server reports it as taken.
        runUntil("the e-mail taken", () -> dialogSays(activity.getString(R.string.registration_email_exist)));
        ShadowDialog.getLatestDialog().dismiss();

        // Dismissing the dialog returns to the username step without the repeat-password field.
        runUntil("the username form again", () -> shows(activity, R.id.username_editText) && !shows(activity, R.id.repeat_password_editText));
        type(window, R.id.username_editText, "eva@example.com");
        click(window, R.id.sign_up_button);
        runUntil("the password form", () -> shows(activity, R.id.repeat_password_editText));
        type(window, R.id.password_editText, "secret-1");
        type(window, R.id.repeat_password_editText, "secret-1");
        click(window, R.id.sign_up_button);
        runUntil("the activation step", () -> shows(activity, R.id.email_textView) && texts(activity).contains("eva@example.com"));
        assertTrue(logged("mail to eva@example.com: activate your account") != null);

        // In the activation step the same button leads to the sign-in form, with the new address
        // filled in.
        click(window, R.id.sign_up_button);
        runUntil("the sign-in form", () -> shows(activity, R.id.password_editText) && !shows(activity, R.id.repeat_password_editText));
        assertTrue(texts(activity).contains("eva@example.com"));
    }

    @Test
    public void registersByPhoneAndSignsInWithTheSmsCode() throws Exception {
        MainActivity activity = openRegistration();
        Window window = activity.getWindow();
        toTheSmsCode(activity, "+421900700800");
        String line = logged("SMS to +421900700800: your code is ");
        // The code is the last space-separated word of the log line.
        String code = line.substring(line.lastIndexOf(' ') + 1);

        // The wrong code always differs from the real one: 222222 if the real one is 111111,
        // otherwise 111111.
        type(window, R.id.sms_password_editText, code.equals("111111") ? "222222" : "111111");
        click(window, R.id.sign_up_button);
        runUntil("the wrong code", () -> dialogSays(activity.getString(R.string.registration_wrong_sms)));
        ShadowDialog.getLatestDialog().dismiss();

        type(window, R.id.sms_password_editText, code);
        click(window, R.id.sign_up_button);
        runUntil("the channels", () -> texts(activity).contains("Metro TV"));
        // A successful SMS sign-in stores the registration flag and the phone number as the
        // username.
        assertTrue(prefs().getBoolean("user_registration", false));
        assertEquals("+421900700800", prefs().getString("username", null));
    }

    @Test
    public void theShownCodeStaysTextAndASignInWithoutTheServerSaysSo() throws Exception {
        MainActivity activity = openRegistration();
        Window window = activity.getWindow();
        toTheSmsCode(activity, "+421900700801");
        click(window, R.id.sms_password_visibility_imageButton);
        EditText code = activity.findViewById(R.id.sms_password_editText);
        // The toggle switches the field to visible-password text, so the code is shown and not
        // masked.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, code.getInputType());

        // The server is stopped before the code is sent, so the sign-in request fails and the
        // connect-failure dialog appears.
        server.stop();
        type(window, R.id.sms_password_editText, "123456");
        click(window, R.id.sign_up_button);
        runUntil("the failed sign-in", () -> dialogSays(activity.getString(R.string.message_fail_connect)));
    }
}
