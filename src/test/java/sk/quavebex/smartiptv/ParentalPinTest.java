/*
 * Tests the parental PIN. The first test changes the PIN from 0000 to 4321 and activates a voucher
 * that brings the adult channel. It then checks that channel's PIN layout: the old PIN is refused
 * and the new one starts playback. The second test checks that cancelling the dialog raised by the
 * lock switch leaves the lock on.
 */
package sk.quavebex.smartiptv;

import android.os.Looper;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sk.quavebex.smartiptv.fragments.TVPlayerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quavebex.smartiptv.LiveTvTest.open;
import static sk.quavebex.smartiptv.LiveTvTest.page;

@RunWith(RobolectricTestRunner.class)
public class ParentalPinTest extends ServerTestBase {

    /**
     * Each character goes into its own field in order; pin must have at least four characters, or
     * substring throws StringIndexOutOfBoundsException.
     */
    private static void typePin(MainActivity activity, String pin) {
        int[] fields = {R.id.pin_1_editText, R.id.pin_2_editText, R.id.pin_3_editText, R.id.pin_4_editText};
        for (int i = 0; i < 4; i++) type(activity.getWindow(), fields[i], pin.substring(i, i + 1));
    }

    @Test
    public void theAdultChannelPlaysOnlyAfterThePinSetInParentalControl() throws Exception {
        MainActivity activity = launchToChannels("jana@example.com", "jana-1234");

        menu(activity, R.id.pin);
        runUntil("the parental control", () -> shows(activity, R.id.change_button));
        // 0000 is typed as the current PIN; the save toast checked below shows it was accepted.
        type(activity.getWindow(), R.id.pin_editText, "0000");
        type(activity.getWindow(), R.id.pin_new_editText, "4321");
        type(activity.getWindow(), R.id.pin_repeat_editText, "4321");
        click(activity.getWindow(), R.id.change_button);
        // The toast is read right after the click, with no wait, so the change is answered at
        // once.
        assertEquals(activity.getString(R.string.toast_pin_save), toast());

        menu(activity, R.id.voucher);
        runUntil("the voucher form", () -> shows(activity, R.id.voucher_1_editText));
        // the data file's voucher for the Night package
        type(activity.getWindow(), R.id.voucher_1_editText, "NGHT");
        type(activity.getWindow(), R.id.voucher_2_editText, "2024");
        type(activity.getWindow(), R.id.voucher_3_editText, "0000");
        type(activity.getWindow(), R.id.voucher_4_editText, "0001");
        click(activity.getWindow(), R.id.activate_button);
        // Going back to live TV reloads the list in which the voucher's Late Night channel must
        // appear.
        menu(activity, R.id.live_tv);
        runUntil("the adult channel", () -> texts(activity).contains("Late Night"));

        open(activity, "Late Night");
        runUntil("the PIN", () -> shows(activity, R.id.parental_pin_layout));
        // The page is taken once, so both PIN attempts are checked against the same player
        // fragment.
        TVPlayerFragment page = page(activity, "Late Night");
        // The old PIN must now be refused with the wrong-PIN toast and no playback, which proves
        // the change above took effect.
        typePin(activity, "0000");
        assertEquals(activity.getString(R.string.toast_wrong_pin), toast());
        assertFalse(page.isVideoPlaying);
        typePin(activity, "4321");
        runUntil("the adult channel playing", () -> page.isVideoPlaying && !shows(activity, R.id.parental_pin_layout));
    }

    @Test
    public void thePinDialogClosedByBackLeavesTheLockOnAndItsSwitchSo() throws Exception {
        // Null credentials launch as a guest.
        MainActivity activity = launchToChannels(null, null);
        menu(activity, R.id.pin);
        runUntil("the parental control", () -> shows(activity, R.id.change_button));
        Switch lock = activity.findViewById(R.id.active_lock_switch);
        assertTrue(lock.isChecked());
        // Clicking the switch opens a dialog; cancel() acts as closing it with back.
        lock.performClick();
        ShadowDialog.getLatestDialog().cancel();
        // Idling the main looper runs the cancel handling before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // Both the activity's activeLock and the switch itself must stay on.
        assertTrue(activity.activeLock);
        assertTrue(lock.isChecked());
    }
}
