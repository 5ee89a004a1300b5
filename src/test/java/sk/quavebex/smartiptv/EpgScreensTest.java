package sk.quavebex.smartiptv;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import sk.quavebex.smartiptv.contentprovider.QuavebexContentProvider;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.data.Reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EpgScreensTest extends ServerTestBase {

    @Test
    public void programmeOverviewShowsEveryTvChannelsProgrammes() throws Exception {
        MainActivity activity = launchToChannels(null, null);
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
        reminder.programme.start = new Date(System.currentTimeMillis() + 86400000L);
        reminder.programme.duration = 10800;
        reminder.programme.genres = new ArrayList<>(Collections.singletonList("News"));
        reminder.programme.image = "";
        // A reminder set earlier, stored as the programme detail's remind button stores it.
        RuntimeEnvironment.getApplication().getContentResolver().insert(QuavebexContentProvider.CONTENT_URI_REMINDER, reminder.getContentValues());

        MainActivity activity = launchToChannels(null, null);
        menu(activity, R.id.reminder);
        runUntil("the reminders", () -> texts(activity).contains("Evening news") && texts(activity).contains(reminder.programme.getStartDate()));
        RecyclerView list = activity.findViewById(R.id.reminder_recyclerView);
        list.getChildAt(0).performClick();
        runUntil("the programme's detail", () -> shows(activity, R.id.description_textView) && texts(activity).contains("The main news of the day."));
        assertTrue(texts(activity).contains("180 min"));
        assertTrue(shows(activity, R.id.reminder_imageView));

        activity.onBackPressed();
        runUntil("the reminders again", () -> shows(activity, R.id.reminder_recyclerView));
    }
}
