/*
 * Tests MainActivity's channel tabs against the test server. It covers registration across
 * restarts, tab contents, list and grid views, pull to refresh, drag ordering kept in preferences,
 * keyed lists built from saved orders, guide refresh, failed loads, grid redraws and timers.
 * MainActivity keeps its channel lists and adapters in static fields. newProcess() clears them
 * before each test, and restart() clears them again between launches to act like a new process.
 * Gestures are built from MotionEvents sent to the decor view, with the main looper advanced
 * between events. Some checks bind the grid adapter's view holders directly.
 */
package sk.quavebex.smartiptv;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import quavebex.sk.apicomunication.io.RequestHandler;
import sk.quavebex.smartiptv.adapters.ChannelGridAdapter;
import sk.quavebex.smartiptv.data.Channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelListsTest extends ServerTestBase {

    @Before
    public void newProcess() throws Exception {
        // getFields returns only public fields. Static reference fields are set to null, and
        // primitives are skipped because null cannot be set on them.
        for (Field field : MainActivity.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) field.set(null, null);
        }
    }

    @Test
    public void aRegisteredDeviceGoesToItsSettingsAndChannelListsAfterARestart() throws Exception {
        launchToChannels(null, null);
        restart();
        // Launching twice must register only once, counted by server log lines ending in "
        // registered".
        assertEquals(1, server.getLog().stream().filter(line -> line.endsWith(" registered")).count());
    }

    @Test
    public void channelTabsListOrGridAndPullToRefresh() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Each row pairs a tab title with a channel expected on that tab's page.
        String[][] lists = {{"TV", "News 24"}, {"Radio", "Radio Melody"}, {"Cameras", "Harbour Cam"}, {"My channels", "Home Videos"}};
        for (int tab = 0; tab < lists.length; tab++) {
            final int shown = tab;
            assertEquals(lists[tab][0], tabs.getTabAt(tab).getText().toString());
            tabs.getTabAt(tab).select();
            // The page may have no view until its tab is selected, so the null check sits inside
            // the wait.
            runUntil(lists[tab][0], () -> page(activity, shown) != null && texts(page(activity, shown)).contains(lists[shown][1]));
        }
        tabs.getTabAt(0).select();
        // After going back to the first tab, its page also shows the promo header.
        assertTrue(texts(activity).contains(activity.getString(R.string.promo_header)));

        // The view toggle is stored in channelsDisplay: true after the first tap shows the list,
        // false after the second brings back the grid.
        activity.findViewById(R.id.action_change_view).performClick();
        runUntil("the list", () -> shows(activity, R.id.channel_name_big_textView));
        // The default is the opposite of the expected value, so a missing key fails the check.
        assertTrue(prefs().getBoolean("channelsDisplay", false));
        activity.findViewById(R.id.action_change_view).performClick();
        runUntil("the grid", () -> shows(activity, R.id.name_textView) && !shows(activity, R.id.channel_name_big_textView));
        assertFalse(prefs().getBoolean("channelsDisplay", true));

        // Renames one channel on the server so the refreshed list can be told apart from the old
        // one.
        serveWith(data -> {
            for (int i = 0; i < data.getJSONArray("channels").length(); i++) {
                JSONObject channel = data.getJSONArray("channels").getJSONObject(i);
                if (channel.getString("name").equals("News 24")) channel.put("name", "News 24 HD");
            }
        });
        pullToRefresh(activity);
        runUntil("the reloaded channels", () -> texts(activity).contains("News 24 HD"));
    }

    @Test
    public void aDraggedChannelKeepsItsPlaceAfterARestart() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        drag(activity, "Metro TV", "News 24");
        // The saved order is a JSON array whose first entry is now the channel that was dragged
        // past.
        assertTrue(prefs().getString("channelsTvOrder", "").startsWith("[{\"content_id\":\"102\""));

        // Meanwhile package 2 became free: its channels join the ordered ones, before the promo block.
        serveWith(data -> data.getJSONObject("settings").getJSONArray("free_packages").put(2));
        restart();
        List<String> order = new ArrayList<>();
        for (Channel channel : MainActivity.channelsTv) order.add(channel.id.isEmpty() ? "promo" : channel.name);
        assertEquals(Arrays.asList("News 24", "Metro TV", "Cinema Plus", "Kids Club", "promo", "Sport Arena"), order);
    }

    @Test
    public void whatIsOnNowIsRefreshedWhenAProgrammeEnds() throws Exception {
        // Schedules are set around a moment 20 seconds from now: one programme starts a minute
        // before it and the next starts at it.
        long end = System.currentTimeMillis() + 20000;
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        serveWith(data -> data.getJSONObject("schedules").put("news", new JSONArray()
                .put(new JSONObject().put("at", time.format(end - 60000)).put("title", "Early news").put("genre", "news"))
                .put(new JSONObject().put("at", time.format(end)).put("title", "Late news").put("genre", "news"))));
        MainActivity activity = launchToChannels(null, null);
        runUntil("what is on now", () -> texts(activity).contains("Early news"));
        // Waits past that moment, when the current programme must be swapped without any user
        // action.
        runUntil("what comes next", () -> texts(activity).contains("Late news") && !texts(activity).contains("Early news"));
    }

    /**
     * The app's process ends and the launcher starts it again (the static channel lists are gone);
     * the user continues from the intro to the channels.
     */
    private void restart() throws Exception {
        // Ends the running activity completely before the statics are cleared.
        controller.pause().stop().destroy();
        newProcess();
        MainActivity activity = launch();
        runUntil("the intro", () -> shows(activity, R.id.continue_textView));
        activity.findViewById(R.id.continue_textView).performClick();
        runUntil("the TV channels", () -> texts(activity).contains("Metro TV"));
    }

    private static View page(MainActivity activity, int tab) {
        // The fragment's view is null until its page has been created.
        return activity.channelFragment.pagerAdapter.getItem(tab).getView();
    }

    /** Pulls the TV list down and lets it go. */
    private static void pullToRefresh(MainActivity activity) throws Exception {
        SwipeRefreshLayout layout = page(activity, 0).findViewById(R.id.swipeRefreshLayout);
        int[] at = new int[2];
        layout.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // Eleven touches start 20 px below the list's top edge and move 30 px lower each step,
        // reaching 320. The release below is also at 320, so the pull is 300 px.
        for (int step = 0; step <= 10; step++) {
            touch(activity, down, step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, at[0] + 50, at[1] + 20 + step * 30);
        }
        touch(activity, down, MotionEvent.ACTION_UP, at[0] + 50, at[1] + 320);
        // One second of looper time lets the spinner's animation play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Robolectric plays the spinner's animation but never tells the spinner it ended, which
        // is when SwipeRefreshLayout calls its listener; a drawn frame would.
        View spinner = layout.getChildAt(layout.getChildAt(0) instanceof DragListView ? 1 : 0);
        // View.onAnimationEnd is protected, so it is called through reflection.
        Method ended = View.class.getDeclaredMethod("onAnimationEnd");
        ended.setAccessible(true);
        ended.invoke(spinner);
    }

    /** Long-presses the tile of one channel and drags it sideways past the tile of the next. */
    private static void drag(MainActivity activity, String channel, String past) {
        View from = tile(activity, channel), to = tile(activity, past);
        int[] at = new int[2];
        from.getLocationInWindow(at);
        // The target x lies one neighbour tile's width plus 10 px right of the start centre, so
        // the dragged tile passes the next one.
        float x = at[0] + from.getWidth() / 2f, y = at[1] + from.getHeight() / 2f, x2 = x + to.getWidth() + 10;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        // Holding for a second before moving makes the press a long press, which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        for (int step = 1; step <= 10; step++) {
            // Ten equal steps from the start to the target.
            touch(activity, down, MotionEvent.ACTION_MOVE, x + (x2 - x) * step / 10, y);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x2, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static View tile(MainActivity activity, String channel) {
        RecyclerView grid = ((DragListView) page(activity, 0).findViewById(R.id.dragListView)).getRecyclerView();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only tiles that are laid out are searched, so a channel off screen fails the test.
            if (texts(grid.getChildAt(i)).contains(channel)) return grid.getChildAt(i);
        }
        throw new AssertionError("no tile of " + channel);
    }

    private static void touch(MainActivity activity, long down, int action, float x, float y) {
        // Every event shares the down time so they form one gesture. Each event is recycled after
        // dispatch, and 20 ms of looper time follows it.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void channelsMissingFromASavedOrderAreKeyedByTheirPlace() throws Exception {
        // Orders saved earlier; meanwhile the TV, radio and camera lists gained channels, and the own one lost its first.
        prefs().edit().putString("channelsTvOrder", "[{\"content_id\":\"102\",\"is_show\":true}]")
                .putString("channelsRadioOrder", "[{\"content_id\":\"201\",\"is_show\":true}]")
                .putString("channelsCamOrder", "[{\"content_id\":\"301\",\"is_show\":true}]")
                .putString("channelsOwnOrder", "[{\"content_id\":\"400\",\"is_show\":true}]").apply();
        launchToChannels(null, null);
        // Waits for the keyed own list before reading all four lists.
        runUntil("all the lists", () -> MainActivity.channelListOwn != null);
        List<List<Channel>> channels = Arrays.asList(MainActivity.channelsTv, MainActivity.channelsRadio, MainActivity.channelsCam, MainActivity.channelsOwn);
        List<ArrayList<Pair<Long, Channel>>> keyed = Arrays.asList(MainActivity.channelListTv, MainActivity.channelListRadio, MainActivity.channelListCam, MainActivity.channelListOwn);
        for (int list = 0; list < keyed.size(); list++) {
            assertFalse(keyed.get(list).isEmpty());
            for (int i = 0; i < keyed.get(list).size(); i++) {
                // Each key equals the channel's position, including channels missing from the
                // saved order. Each pair holds the same object as the plain list.
                assertEquals(i, (long) keyed.get(list).get(i).first);
                assertSame(channels.get(list).get(i), keyed.get(list).get(i).second);
            }
        }
    }

    @Test
    public void anAdultTileShowsNoSnapshotStillLoadingForItsChannelBefore() throws Exception {
        // Making package 4 free brings an adult channel into the TV list, which the loop below
        // finds.
        serveWith(data -> data.getJSONObject("settings").getJSONArray("free_packages").put(4));
        MainActivity activity = launchToChannels(null, null);
        // Indexes into the TV list. If several channels are adult, the last one is kept.
        int metro = -1, adult = -1;
        for (int i = 0; i < MainActivity.channelsTv.size(); i++) {
            if ("Metro TV".equals(MainActivity.channelsTv.get(i).name)) metro = i;
            if (MainActivity.channelsTv.get(i).adult) adult = i;
        }
        // A tile showing Metro TV is scrolled away and reused for the adult channel before its snapshot came.
        RecyclerView grid = ((DragListView) page(activity, 0).findViewById(R.id.dragListView)).getRecyclerView();
        DragItemAdapter.ViewHolder tile = MainActivity.tvGridAdapter.onCreateViewHolder(grid, ChannelGridAdapter.ITEM);
        MainActivity.tvGridAdapter.onBindViewHolder(tile, metro);
        MainActivity.tvGridAdapter.onBindViewHolder(tile, adult);
        ImageView snapshot = tile.itemView.findViewById(R.id.snapshot_imageView);
        // The drawable shown right after binding the adult channel, kept for the comparison below.
        Drawable background = snapshot.getDrawable();
        // Three seconds of both looper time and real time give a snapshot load started for the
        // earlier channel the chance to finish and land on the tile.
        for (int step = 0; step < 30; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The same object means nothing replaced the adult tile's image.
        assertSame(background, snapshot.getDrawable());
    }

    @Test
    public void aFirstStartWhoseTvListFailsEndsWithTheConnectionMessage() throws Exception {
        MainActivity activity = launch();
        runUntil("the intro", () -> shows(activity, R.id.continue_textView));
        // The real handler is kept so the wrapper can pass on every request except the TV one.
        RequestHandler handler = activity.getRequestHandler();
        // the TV channel request fails as on a lost connection; the other requests reach the server
        activity.requestHandler = new RequestHandler(apiIp, "QuavebexTVGO") {
            @Override
            public JSONObject handleRequest(JSONObject json) throws IOException {
                if ("tv".equals(json.optString("type"))) throw new IOException("connection lost");
                return handler.handleRequest(json);
            }
        };
        activity.findViewById(R.id.continue_textView).performClick();
        runUntil("the message", () -> shows(activity, R.id.message_textView));
        assertTrue(texts(activity).contains(activity.getString(R.string.message_fail_connect)));
        // The progress bar must be hidden once the failure is shown.
        assertFalse(activity.channelFragment.progressBar.isShown());
    }

    @Test
    public void theTabsFollowTheCategoriesAfterARefresh() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        // Meanwhile the radio channels were dropped, so the refreshed lists have no radio tab.
        serveWith(data -> {
            JSONArray channels = data.getJSONArray("channels");
            // Removes from the end so the indexes still to be checked stay valid.
            for (int i = channels.length() - 1; i >= 0; i--) {
                if (channels.getJSONObject(i).getString("type").equals("radio")) channels.remove(i);
            }
        });
        pullToRefresh(activity);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Three tabs remain, and the camera tab moves to index 1.
        runUntil("the tabs without radio", () -> tabs.getTabCount() == 3);
        assertEquals("Cameras", tabs.getTabAt(1).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        String[] shown = {"News 24", "Harbour Cam", "Home Videos"};
        runUntil("each tab's channels", () -> {
            for (int tab = 0; tab < shown.length; tab++) {
                View page = null;
                // A page is matched by its left edge: tab times the pager width. Leftover pages at
                // other offsets are ignored.
                for (int i = 0; i < pager.getChildCount(); i++) {
                    if (pager.getChildAt(i).getLeft() == tab * pager.getWidth()) page = pager.getChildAt(i);
                }
                if (page == null || !texts(page).contains(shown[tab])) return false;
            }
            return true;
        });
    }

    @Test
    public void theTvGridIsRedrawnAgainAfterComingBack() throws Exception {
        launchToChannels(null, null);
        // The observer is registered after the resume, so only a change that comes after it
        // counts.
        controller.pause().resume();
        int[] redrawn = {0};
        MainActivity.tvGridAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });
        runUntil("the grid redrawn", () -> redrawn[0] > 0);
    }

    @Test
    public void aWindowOpenedAgainOverTheLoadedChannelsEndsTheTimerItMadeFirst() throws Exception {
        launchToChannels(null, null);
        // The user leaves by back and opens the app again while its process still holds the channels.
        controller.pause().stop().destroy();
        // A new activity starts while the static channel lists are still filled. Its timer is read
        // after create, before start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        Timer first = controller.get().epgTimer;
        controller.start().postCreate(null).resume().visible();
        // A cancelled timer takes no task, and its thread has ended.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}
