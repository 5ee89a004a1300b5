/*
 * Drives the settings screen of a launched app against the local middleware server that
 * ServerTestBase starts. Each test reaches the channel list, opens settings through the drawer,
 * and then taps and types into the activity's window. It checks the outcome in the preferences,
 * the activity's fields, the latest toast and the server's log. One test covers autoplay, the
 * default quality and aspect ratio, cache deletion, the pairing code and reload; the other two set
 * a second server's address or submit an empty one.
 */
package sk.quavebex.smartiptv;

import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import middleware.MiddlewareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTestBase {

    /**
     * Waits for the reload button because the settings screen appears only after the main looper
     * has run the menu choice; it returns the same activity so that calls can chain.
     */
    private MainActivity openSettings(MainActivity activity) throws InterruptedException {
        menu(activity, R.id.settings);
        runUntil("the settings", () -> shows(activity, R.id.reload_sources_button));
        return activity;
    }

    @Test
    public void keepsThePlayerSettingsDeletesTheCacheShowsThePairingCodeAndReloads() throws Exception {
        MainActivity activity = openSettings(launchToChannels(null, null));
        Window window = activity.getWindow();
        // The preference is read with a default of true, so the next assertion passes only if the
        // tap actually stored false.
        click(window, R.id.autoplay_layout);
        assertFalse(prefs().getBoolean("autoplay", true));

        ((Spinner) activity.findViewById(R.id.quality_spinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.format_spinner)).setSelection(2);
        // Spinner selections reach their listeners only when the looper runs, so this waits
        // instead of reading at once; the -1 defaults mean the value has not been saved yet.
        runUntil("the chosen defaults", () -> prefs().getInt("DefaultStreamQuality", -1) == 1 && prefs().getInt("DefaultAspectRatio", -1) == 2);
        // The activity keeps its own copies of both defaults, and these must match the saved
        // values.
        assertEquals(1, activity.defaultStreamQuality);
        assertEquals(2, activity.defaultAspectRatio);

        // A file placed in the cache directory before the tap; its absence afterwards shows the
        // button deleted cache contents and did more than show the toast.
        File cached = new File(activity.getCacheDir(), "old-snapshot.png");
        assertTrue(cached.createNewFile());
        click(window, R.id.delete_cache_button);
        assertEquals(activity.getString(R.string.toast_delete_cache), toast());
        assertFalse(cached.exists());

        click(window, R.id.identify_button);
        Button identify = activity.findViewById(R.id.identify_button);
        // The button text must become exactly six digits; the server's log then has to hold that
        // same code for DEVICE_ID, which ties what the user sees to what the server recorded.
        runUntil("the pairing code", () -> identify.getText().toString().matches("\\d{6}"));
        assertTrue(server.getLog().contains("pairing code of device " + DEVICE_ID + ": " + identify.getText()));
        // Once a code is shown, a tap on the surrounding layout answers with a toast.
        click(window, R.id.identify_layout);
        assertEquals(activity.getString(R.string.has_ping_code), toast());

        click(window, R.id.reload_sources_button);
        // The reload resets the activity's present field to 0 at once, and the channels return
        // only after the app's requests have run.
        assertEquals(0, activity.present);
        runUntil("the reloaded channels", () -> texts(activity).contains("Metro TV"));
    }

    @Test
    public void aNewServerAddressRegistersTheDeviceThere() throws Exception {
        // A second server on port 0 gets its own free port, unlike the fixed port of the base
        // class.
        MainActivity activity = openSettings(launchToChannels(null, null));
        File devices = File.createTempFile("devices", ".txt");
        // The devices file is deleted so that the new server starts without knowing this device;
        // the "registered" log line then proves the app registered itself there.
        devices.delete();
        MiddlewareServer other = new MiddlewareServer(0, new File("stubs/server/data.json"), devices).start();
        try {
            click(activity.getWindow(), R.id.ip_address_layout);
            runUntil("the address screen", () -> shows(activity, R.id.ip_editText));
            // The address screen first shows the loopback address of the current server.
            assertTrue(texts(activity).contains("127.0.0.1"));
            type(activity.getWindow(), R.id.ip_editText, other.getAddress());
            click(activity.getWindow(), R.id.activate_button);
            runUntil("the channels from the new server", () -> other.getLog().contains("device " + DEVICE_ID + " registered")
                    && texts(activity).contains("Metro TV"));
            assertEquals(other.getAddress(), prefs().getString("apiIp", null));
        } finally {
            // Stopping in finally frees the second server's port even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void anEmptyServerAddressIsNotSaved() throws Exception {
        MainActivity activity = openSettings(launchToChannels(null, null));
        click(activity.getWindow(), R.id.ip_address_layout);
        runUntil("the address screen", () -> shows(activity, R.id.ip_editText));
        // Activate is pressed with nothing typed, so the saved address, the activity's field and
        // the open form must all stay as they were.
        click(activity.getWindow(), R.id.activate_button);
        assertEquals(apiIp, prefs().getString("apiIp", null));
        assertEquals(apiIp, activity.apiIp);
        assertTrue(shows(activity, R.id.ip_editText));
    }
}
