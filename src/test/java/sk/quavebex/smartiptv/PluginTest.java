/*
 * Tests the add-ons screen, whose public (0) and private (1) tabs are PluginListFragment children
 * of the fragment in main_content. Helpers find a tab's view, read the Plugin names from its list,
 * tap a row by name and return the newest dialog. The tests install and remove a public add-on and
 * check that its channel joins and leaves the TV list, then add a private add-on by code after two
 * refusals. Other tests hold the server's answers until the screen is left, and check that a
 * reused source row clears its type icon.
 */
package sk.quavebex.smartiptv;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.data.Plugin;
import sk.quavebex.smartiptv.fragments.PluginListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginTest extends ServerTestBase {

    /** The public (0) or private (1) tab. */
    private static View tab(MainActivity activity, int category) {
        Fragment plugins = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The tabs are child fragments of the screen fragment, not of the activity, so they are
        // searched in its child fragment manager.
        for (Fragment f : plugins.getChildFragmentManager().getFragments()) {
            // A matching fragment without a view is skipped; null is returned until a view exists,
            // so callers can poll.
            if (f instanceof PluginListFragment && ((PluginListFragment) f).pluginCategory == category && f.getView() != null) return f.getView();
        }
        return null;
    }

    private static ListView list(MainActivity activity, int category) {
        // A null tab gives a null list, so polling conditions can run before the tab is built.
        return tab(activity, category) == null ? null : tab(activity, category).findViewById(R.id.listView);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // The adapter null check sits in the loop condition, so a list without an adapter yields
        // an empty list; header rows such as "Available plugins" are Plugin items too and appear
        // among the names.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) names.add(((Plugin) list.getAdapter().getItem(i)).name);
        return names;
    }

    private static Dialog tap(ListView list, String name) {
        // The position is the adapter index, headers included.
        int position = names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The returned dialog is whichever one ShadowDialog recorded last, the one the click
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> tvChannels() {
        List<String> names = new ArrayList<>();
        // These names show whether an add-on's source has become a TV channel.
        for (Channel channel : MainActivity.channelsTv) names.add(channel.name);
        return names;
    }

    @Test
    public void installsAndRemovesAPublicAddOnAndAddsAPrivateOneByItsCode() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        menu(activity, R.id.plugin);
        runUntil("the public add-ons", () -> list(activity, 0) != null && names(list(activity, 0)).contains("City Screens"));
        // A header row comes first, then the two add-ons in adapter order.
        assertEquals(Arrays.asList("Available plugins", "Open Culture", "City Screens"), names(list(activity, 0)));

        Dialog install = tap(list(activity, 0), "Open Culture");
        runUntil("the add-on's sources", () -> texts(install.getWindow().getDecorView()).containsAll(Arrays.asList("Culture Stage", "Install")));
        click(install.getWindow(), R.id.action_button);
        // After installing, the header reads Installed plugins and the add-on's source Culture
        // Stage is among the TV channels.
        runUntil("the add-on installed", () -> names(list(activity, 0)).get(0).equals("Installed plugins") && tvChannels().contains("Culture Stage"));

        // The same add-on tapped again offers removal on its action button.
        click(tap(list(activity, 0), "Open Culture").getWindow(), R.id.action_button);
        runUntil("the add-on removed", () -> names(list(activity, 0)).get(0).equals("Available plugins") && !tvChannels().contains("Culture Stage"));

        tab(activity, 1).findViewById(R.id.add_private_button).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // An empty code is refused locally with a toast, and the dialog stays open for the code
        // typed next.
        click(add.getWindow(), R.id.action_button);
        assertEquals(activity.getString(R.string.text_plugin_invalid_id), toast());
        type(add.getWindow(), R.id.plugin_id_editText, "FAMILY-1999");
        click(add.getWindow(), R.id.action_button);
        // This code reaches the server and is refused: the same toast, and this time the dialog
        // closes.
        runUntil("the refused code", () -> activity.getString(R.string.text_plugin_invalid_id).equals(toast()) && !add.isShowing());

        // A fresh dialog is opened, since the last one was closed.
        tab(activity, 1).findViewById(R.id.add_private_button).performClick();
        type(ShadowDialog.getLatestDialog().getWindow(), R.id.plugin_id_editText, "FAMILY-2024");
        click(ShadowDialog.getLatestDialog().getWindow(), R.id.action_button);
        runUntil("the private add-on", () -> names(list(activity, 1)).contains("Family Share"));
        activity.onBackPressed();
        // After back, the private add-on's Family Album is in the channel list, while the removed
        // Culture Stage is not.
        runUntil("its channel in the list", () -> texts(activity).contains("Family Album"));
        assertFalse(texts(activity).contains("Culture Stage"));
    }

    /**
     * Taps back on the add-ons screen while the stand-in server, which answers under its lock,
     * holds the answers under way, so they arrive after the screen's exit animation has ended.
     */
    private void leaveBeforeTheAnswer(MainActivity activity, Runnable request) throws InterruptedException {
        // Holding the server's lock keeps its answers pending while the request is made, back is
        // tapped and one second of main-looper time passes for the exit animation.
        synchronized (server) {
            request.run();
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After the lock is released, the condition turns true only once 1500 ms of wall time has
        // passed, giving the held answers time to arrive.
        long end = System.currentTimeMillis() + 1500;
        runUntil("the answers", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void answersThatArriveAfterTheAddOnsScreenWasLeftAreDropped() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        leaveBeforeTheAnswer(activity, () -> {
            // Pending transactions run while the lock is held, so the screen is created and its
            // first requests are made before back is tapped.
            menu(activity, R.id.plugin);
            activity.getSupportFragmentManager().executePendingTransactions();
        });

        menu(activity, R.id.plugin);
        runUntil("the public add-ons", () -> list(activity, 0) != null && names(list(activity, 0)).contains("Open Culture"));
        Dialog install = tap(list(activity, 0), "Open Culture");
        leaveBeforeTheAnswer(activity, () -> click(install.getWindow(), R.id.action_button));
        // The server log proves the install was carried out although its answer came after the
        // screen was left.
        assertTrue(server.getLog().contains("add-on a1 installed on " + DEVICE_ID));

        menu(activity, R.id.plugin);
        runUntil("the installed add-on", () -> list(activity, 0) != null && names(list(activity, 0)).contains("Installed plugins"));
        Dialog remove = tap(list(activity, 0), "Open Culture");
        leaveBeforeTheAnswer(activity, () -> click(remove.getWindow(), R.id.action_button));
        assertTrue(server.getLog().contains("add-on a1 removed from " + DEVICE_ID));
        // The channel list must still be shown after all the late answers.
        assertTrue(texts(activity).contains("Metro TV"));
    }

    @Test
    public void aRecycledRowOfASourceOfAnotherTypeShowsNoTypeIcon() throws Exception {
        // The server adds to City Screens a source of a type the app has no icon for.
        serveWith(data -> data.getJSONArray("addons").getJSONObject(1).getJSONArray("sources")
                .put(new JSONObject(Map.of("id", 3, "title", "City East", "type", "hls", "type_id", 4))));
        MainActivity activity = launchToChannels(null, null);
        menu(activity, R.id.plugin);
        runUntil("the public add-ons", () -> list(activity, 0) != null && names(list(activity, 0)).contains("City Screens"));
        Dialog dialog = tap(list(activity, 0), "City Screens");
        runUntil("the add-on's sources", () -> texts(dialog.getWindow().getDecorView()).contains("City East"));
        ListView sources = dialog.findViewById(R.id.listView);
        // The row of City North is scrolled away and reused for City East.
        View row = sources.getAdapter().getView(0, null, sources);
        sources.getAdapter().getView(2, row, sources);
        assertNull(((ImageView) row.findViewById(R.id.type_imageView)).getDrawable());
    }
}
