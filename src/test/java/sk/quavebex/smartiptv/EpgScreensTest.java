/*
 * Checks the guide screens against the test server: the programme overview, the EPG grid and where
 * it first scrolls to, the reminders list and the programme detail it opens, and the overview's
 * redraw after the activity pauses and resumes. One test calls MultiEpg.setWidthAndEmptyPlaces
 * directly, with hand-made programmes of today, to check the minutes each programme is placed at.
 * Another checks on a short window that rows bound while scrolling line up with the grid's
 * horizontal scroll. Several tests wait until MainActivity.channelsTv has its current programme,
 * because the titles they look for come from it.
 */
package sk.quavebex.smartiptv;

import android.database.DataSetObserver;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import sk.quavebex.smartiptv.contentprovider.QuavebexContentProvider;
import sk.quavebex.smartiptv.data.MultiEpg;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.data.Reminder;
import sk.quavebex.smartiptv.fragments.NewProgrammeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EpgScreensTest extends ServerTestBase {

    @Test
    public void programmeOverviewShowsEveryTvChannelsProgrammes() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        // Waits for the second TV channel's current programme, whose title the overview must then
        // show.
        runUntil("what is on now", () -> MainActivity.channelsTv.get(1).actual != null);
        String now = MainActivity.channelsTv.get(1).actual.title;
        menu(activity, R.id.programme);
        runUntil("the overview", () -> shows(activity, R.id.programme_listView) && texts(activity).contains("News 24") && texts(activity).contains(now));
    }

    @Test
    public void epgGridShowsTodaysProgrammesOfTheTvChannels() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        runUntil("what is on now", () -> MainActivity.channelsTv.get(1).actual != null);
        String now = MainActivity.channelsTv.get(1).actual.title;
        menu(activity, R.id.new_programme);
        runUntil("the EPG grid", () -> shows(activity, R.id.horizontalScrollView) && !shows(activity, R.id.loading_layout) && texts(activity).contains("News 24") && texts(activity).contains(now));
        // opened with the hour before now at its left edge, or at the day's end late in the evening
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        ViewGroup grid = activity.findViewById(R.id.horizontalScrollView);
        // The expected scroll is the hour before now in pixels, capped at the widest scroll
        // possible. For example, at 14:30 with a minute width of 4 px this is 13 × 60 × 4 = 3120
        // px, unless the content is less than 3120 px wider than the view. Before 01:00 max()
        // keeps it at 0.
        assertEquals(Math.min(Math.max(0, hour - 1) * 60 * activity.getResources().getDimensionPixelOffset(R.dimen.minute_width),
                grid.getChildAt(0).getWidth() - grid.getWidth()), grid.getScrollX());
    }

    @Test
    public void remindersScreenListsTheRemindersAndOpensTheirProgramme() throws Exception {
        Reminder reminder = new Reminder();
        reminder.channelId = "102";
        reminder.channel = "News 24";
        reminder.programme = new Programme();
        reminder.programme.title = "Evening news";
        reminder.programme.description = "The main news of the day.";
        // 86400000 ms puts the start a day ahead, so the reminder is still upcoming when the
        // screen lists it.
        reminder.programme.start = new Date(System.currentTimeMillis() + 86400000L);
        // 10800 seconds is the 180 minutes the detail must show.
        reminder.programme.duration = 10800;
        reminder.programme.genres = new ArrayList<>(Collections.singletonList("News"));
        reminder.programme.image = "";
        // A reminder set earlier, stored as the programme detail's remind button stores it.
        RuntimeEnvironment.getApplication().getContentResolver().insert(QuavebexContentProvider.CONTENT_URI_REMINDER, reminder.getContentValues());

        MainActivity activity = launchToChannels(null, null);
        menu(activity, R.id.reminder);
        runUntil("the reminders", () -> texts(activity).contains("Evening news") && texts(activity).contains(reminder.programme.getStartDate()));
        RecyclerView list = activity.findViewById(R.id.reminder_recyclerView);
        // The only reminder inserted is in the first row.
        list.getChildAt(0).performClick();
        runUntil("the programme's detail", () -> shows(activity, R.id.description_textView) && texts(activity).contains("The main news of the day."));
        assertTrue(texts(activity).contains("180 min"));
        // The detail shows the reminder icon because this programme has a reminder.
        assertTrue(shows(activity, R.id.reminder_imageView));

        activity.onBackPressed();
        runUntil("the reminders again", () -> shows(activity, R.id.reminder_recyclerView));
    }

    @Test
    public void epgRowsPlaceEachProgrammeAtItsTimeOfTheDay() {
        // Three rows of today: one has an hour with nothing in it (21 to 22), one has the same 20
        // to 24 programme twice, and one starts at 22:00 the day before.
        MultiEpg gap = new MultiEpg();
        gap.programmes = new ArrayList<>(Arrays.asList(programme(0, 20), programme(20, 21), programme(22, 24)));
        MultiEpg twice = new MultiEpg();
        twice.programmes = new ArrayList<>(Arrays.asList(programme(0, 20), programme(20, 24), programme(20, 24)));
        MultiEpg overnight = new MultiEpg();
        overnight.programmes = new ArrayList<>(Arrays.asList(programme(-2, 1), programme(1, 24)));
        // A programme from hour 0 to 0 gives today's midnight.
        long midnight = programme(0, 0).start.getTime();
        for (MultiEpg row : Arrays.asList(gap, twice, overnight)) {
            row.setWidthAndEmptyPlaces();
            int minutes = 0;
            for (Programme programme : row.programmes) {
                // Each programme, with its start clamped to midnight, must begin where the widths
                // before it add up to. In the gap row, 0–20 and 20–21 add up to 1260 minutes, but
                // the 22:00 programme must begin at 1320. So that hour has to be filled in the
                // list as it stands after the call. In the overnight row, the programme from 22:00
                // the day before counts from 0.
                assertEquals((Math.max(programme.start.getTime(), midnight) - midnight) / 60000, minutes);
                minutes += programme.widthDuration;
            }
        }
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void epgRowsScrolledIntoViewLineUpWithTheTimeline() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        menu(activity, R.id.new_programme);
        runUntil("the EPG grid", () -> shows(activity, R.id.horizontalScrollView) && !shows(activity, R.id.loading_layout) && texts(activity).contains("News 24"));
        NewProgrammeFragment grid = (NewProgrammeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Before 02:00 the expected scroll is 0, so the wait ends at once.
        runUntil("the hour before now", () -> grid.horizontalScrollView.getScrollX() > 0 || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 2);
        // The short window shows a few rows; the others are bound as the list is scrolled down.
        grid.programmeRecyclerView.scrollBy(0, 10000);
        // Gives the rows scrolled into view 500 ms to bind and lay out their programme lists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int minute = activity.getResources().getDimensionPixelOffset(R.dimen.minute_width), checked = 0;
        for (int r = 0; r < grid.programmeRecyclerView.getChildCount(); r++) {
            View row = grid.programmeRecyclerView.getChildAt(r);
            List<Programme> programmes = grid.multiEpgs.get(grid.programmeRecyclerView.getChildAdapterPosition(row)).programmes;
            RecyclerView programmesView = row.findViewById(R.id.programme_recyclerView);
            // Rows without programmes, or with no cells bound yet, have nothing to line up.
            if (programmes.isEmpty() || programmesView.getChildCount() == 0) continue;
            View first = programmesView.getChildAt(0);
            int before = 0;
            // Adds up, in pixels, the widths of the programmes before the first cell shown. That
            // sum, less the cell's left edge, is how far the row's list is scrolled. For example,
            // widths of 60 and 30 minutes at 4 px give 360 px, and a left edge of -40 means a
            // scroll of 400 px.
            for (int i = 0; i < programmesView.getChildAdapterPosition(first); i++) before += programmes.get(i).widthDuration * minute;
            assertEquals(grid.horizontalScrollView.getScrollX(), before - first.getLeft());
            checked++;
        }
        // At least one row must have been compared, so the loop cannot pass with nothing checked.
        assertTrue(checked > 0);
    }

    /** A programme of today from one full hour to another. */
    private static Programme programme(int from, int to) {
        // Clears the time fields to get today's local midnight. Hours below 0 or above 23 reach
        // into yesterday or tomorrow.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Programme programme = new Programme();
        programme.start = new Date(day.getTimeInMillis() + from * 3600000L);
        programme.stop = new Date(day.getTimeInMillis() + to * 3600000L);
        return programme;
    }

    @Test
    public void programmeOverviewRedrawsItsProgressAgainAfterComingBack() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        menu(activity, R.id.programme);
        runUntil("the overview", () -> shows(activity, R.id.programme_listView) && list(activity).getAdapter() != null);
        // Pauses and resumes the activity. The observer is added only after this, so it counts
        // just the changes made after coming back.
        controller.pause().resume();
        // A one-element array, so the observer can change the count the lambda reads.
        int[] redrawn = {0};
        list(activity).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });
        runUntil("the progress bars redrawn", () -> redrawn[0] > 0);
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.programme_listView);
    }
}
