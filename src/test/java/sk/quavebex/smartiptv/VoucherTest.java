/*
 * Tests the voucher form for a signed-in user: an empty form, an unknown code, a valid code that
 * adds channels after a reload, and a second use of that same code. Each outcome is told by a
 * toast, and the valid code is also checked by a channel appearing.
 */
package sk.quavebex.smartiptv;

import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class VoucherTest extends ServerTestBase {

    /**
     * Splits a 16-character code into the four fields, for example "AAAABBBBCCCCDDDD" into AAAA,
     * BBBB, CCCC and DDDD; a code shorter than 12 characters throws.
     */
    private static void typeCode(Window window, String code) {
        type(window, R.id.voucher_1_editText, code.substring(0, 4));
        type(window, R.id.voucher_2_editText, code.substring(4, 8));
        type(window, R.id.voucher_3_editText, code.substring(8, 12));
        type(window, R.id.voucher_4_editText, code.substring(12));
    }

    @Test
    public void refusesEmptyUnknownAndUsedCodesAndAVoucherReloadsTheChannels() throws Exception {
        MainActivity activity = launchToChannels("jana@example.com", "jana-1234");
        Window window = activity.getWindow();
        // The channel must be absent before the voucher, so that its later appearance shows what
        // the voucher added.
        assertFalse(texts(activity).contains("Late Night"));
        menu(activity, R.id.voucher);
        runUntil("the voucher form", () -> shows(activity, R.id.voucher_4_editText));
        click(window, R.id.activate_button);
        // An empty form is refused at once with a toast, without waiting for the server.
        assertEquals(activity.getString(R.string.type_voucher), toast());

        typeCode(window, "AAAABBBBCCCCDDDD");
        click(window, R.id.activate_button);
        // An unknown code needs the server's answer, so this waits for the refusal toast.
        runUntil("the refusal", () -> activity.getString(R.string.wrong_voucher).equals(toast()));

        // the data file's voucher for the Night package
        typeCode(window, "NGHT202400000001");
        click(window, R.id.activate_button);
        runUntil("the reloaded channels", () -> activity.getString(R.string.voucher_activated).equals(toast())
                && texts(activity).contains("Late Night"));

        // Reopening the form and sending the same code again must be refused as already used.
        menu(activity, R.id.voucher);
        runUntil("the voucher form", () -> shows(activity, R.id.voucher_4_editText));
        typeCode(window, "NGHT202400000001");
        click(window, R.id.activate_button);
        runUntil("the used code", () -> activity.getString(R.string.voucher_used).equals(toast()));
    }
}
