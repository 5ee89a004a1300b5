/*
 * Starts the main activity with no active network and checks that the no-connection message is
 * shown. It then restores the network, announces the change with a connectivity broadcast and
 * walks through the intro to the TV channel list.
 */
package sk.quavebex.smartiptv;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest extends ServerTestBase {

    @Test
    public void startedOfflineShowsTheMessageAndStartsWhenTheNetworkComesBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is saved before it is cleared, so the same object can be put back at
        // the restore step below.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = launch();
        assertTrue(shows(activity, R.id.message_textView));
        assertTrue(texts(activity).contains(activity.getString(R.string.message_no_connection)));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The shadow is restored before the broadcast, so a network check made on receipt finds an
        // active network; EXTRA_NO_CONNECTIVITY false marks the change as a reconnect.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        runUntil("the intro", () -> shows(activity, R.id.continue_textView));
        // Once the intro is up, the no-connection message must be gone.
        assertFalse(shows(activity, R.id.message_textView));
        activity.findViewById(R.id.continue_textView).performClick();
        runUntil("the TV channels", () -> texts(activity).contains("Metro TV"));
    }
}
