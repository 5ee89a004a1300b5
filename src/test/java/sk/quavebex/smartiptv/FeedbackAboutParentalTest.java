/*
 * Signs in, then goes through the feedback form, the about screen and the parental control screen
 * from the drawer, checking toasts, the test server's record and the shared preferences. Feedback
 * is sent only once a subject is typed. The PIN is changed from 0000 to 1234. The lock switch then
 * checks that unlocking asks for the PIN in a dialog, and that only the new PIN is accepted. The
 * later steps depend on the earlier PIN change.
 */
package sk.quavebex.smartiptv;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAboutParentalTest extends ServerTestBase {

    @Test
    public void sendsFeedbackShowsAboutAndChangesThePinAndTheLock() throws Exception {
        MainActivity activity = launchToChannels("jana@example.com", "jana-1234");
        Window window = activity.getWindow();

        menu(activity, R.id.feedback);
        runUntil("the feedback form", () -> shows(activity, R.id.feedback_editText));
        // The form is filled in with the signed-in account's email.
        assertTrue(texts(activity).contains("jana@example.com"));
        type(window, R.id.feedback_editText, "The archive is great.");
        click(window, R.id.send_button);
        // The first send has no subject, so the form answers with the type_subject toast.
        assertEquals(activity.getString(R.string.type_subject), toast());
        type(window, R.id.subject_editText, "Archive");
        click(window, R.id.send_button);
        runUntil("the feedback sent", () -> activity.getString(R.string.sent_successfully).equals(toast()));
        // The server kept the message text under "message" in the first feedback it received.
        assertEquals("The archive is great.", server.getFeedback().get(0).getString("message"));

        menu(activity, R.id.about);
        runUntil("the about text", () -> shows(activity, R.id.content_textView)
                && texts(activity).toString().contains("Support: support@example.com"));

        menu(activity, R.id.pin);
        runUntil("the parental control", () -> shows(activity, R.id.change_button));
        type(window, R.id.pin_editText, "1111");
        type(window, R.id.pin_new_editText, "1234");
        type(window, R.id.pin_repeat_editText, "1234");
        click(window, R.id.change_button);
        // The current PIN is wrong, so the change is refused even though the new PIN and its
        // repeat match.
        assertEquals(activity.getString(R.string.toast_wrong_pin), toast());
        // Only the current PIN is retyped; the new PIN and its repeat still hold 1234.
        type(window, R.id.pin_editText, "0000");
        click(window, R.id.change_button);
        assertEquals(activity.getString(R.string.toast_pin_save), toast());
        assertEquals("1234", prefs().getString("lockPin", null));

        Switch lock = activity.findViewById(R.id.active_lock_switch);
        assertTrue(lock.isChecked());
        lock.setChecked(false);
        // Turning the switch off opens a dialog that asks for the PIN.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        type(ask.getWindow(), R.id.pin_editText, "0000");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 0000 is no longer the PIN, so the switch goes back on and the activity stays locked.
        assertTrue(lock.isChecked() && activity.activeLock);
        assertEquals(activity.getString(R.string.toast_wrong_pin), toast());

        lock.setChecked(false);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        type(ask.getWindow(), R.id.pin_editText, "1234");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new PIN turns the lock off in the switch, in the activity and in the preferences. A
        // default of true makes a missing key fail.
        assertFalse(lock.isChecked() || activity.activeLock || prefs().getBoolean("activeLock", true));
        // Turning the lock back on asks for no PIN and stores true at once.
        lock.setChecked(true);
        assertTrue(activity.activeLock && prefs().getBoolean("activeLock", false));
    }
}
