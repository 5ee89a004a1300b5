/*
 * Tests programme reminders. Helpers open a channel's day EPG, pick the last programme of a later
 * day and count rows in the reminder table. The main test sets, removes and sets a reminder again
 * and checks that the alarm is armed five minutes before the start. It then checks re-arming after
 * a boot broadcast, one notification per reminder, and that the notification reopens the channel.
 * Other tests cover provider updates and deletes by URI with a selection, a stored reminder
 * without genres, and saving the lead time.
 */
package sk.quavebex.smartiptv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import sk.quavebex.smartiptv.contentprovider.QuavebexContentProvider;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.data.Reminder;
import sk.quavebex.smartiptv.fragments.SmallEpgFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends ServerTestBase {

    /** Taps the channel tile or row showing that name and waits for its day EPG. */
    static void openChannel(MainActivity activity, String name) throws InterruptedException {
        View view = find(activity.getWindow().getDecorView(), name);
        // The matched text is often only a label, so parents are climbed until a view with a click
        // listener is found.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The fragment, its day page 0 and that page's adapter must all exist before a programme
        // can be picked.
        runUntil("the day EPG", () -> activity.tvFragment != null && day(activity, 0) != null && day(activity, 0).adapter != null);
    }

    static View find(View view, String text) {
        // Only shown TextViews with the exact text match; the search is depth-first, so the first
        // match in child order wins.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The day page that many days from the one shown, if built. */
    static SmallEpgFragment day(MainActivity activity, int fromShown) {
        // Null while the TV fragment has no view, so the condition in openChannel can be polled.
        ViewPager days = activity.tvFragment.getView() == null ? null : (ViewPager) activity.tvFragment.getView().findViewById(R.id.epg_viewPager);
        // The page index is the pager's current item plus the offset, so 1 means the day after the
        // one shown.
        return days == null ? null : (SmallEpgFragment) ((FragmentPagerAdapter) days.getAdapter()).getItem(days.getCurrentItem() + fromShown);
    }

    /** Chooses the day tab that many days away, taps its last programme and waits for the detail. */
    static Programme showLastProgramme(MainActivity activity, int days) throws InterruptedException {
        // The page is taken before its tab is selected, so the wait below checks the same
        // fragment.
        SmallEpgFragment day = day(activity, days);
        TabLayout tabs = activity.tvFragment.getView().findViewById(R.id.tabLayout);
        // The tab index is offset like the pager index, so both point at the same day.
        tabs.getTabAt(tabs.getSelectedTabPosition() + days).select();
        runUntil("that day's programmes", () -> day.adapter != null);
        ListView list = day.getView().findViewById(R.id.channel_epg_listView);
        // The last programme of a later day starts after now, so a reminder can be set for it.
        int last = day.adapter.getCount() - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        runUntil("the programme's detail", () -> shows(activity, R.id.title_textView));
        return day.adapter.getItem(last);
    }

    static int reminderRows() {
        // The whole reminder table is counted through the content provider, and the cursor is
        // closed before returning.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(QuavebexContentProvider.CONTENT_URI_REMINDER, null, null, null, null);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    @Test
    public void reminderSetRemovedReArmedAfterRebootNotifiesAndOpensTheChannel() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        openChannel(activity, "News 24");
        Programme programme = showLastProgramme(activity, 1);
        assertTrue(texts(activity).contains(programme.title));

        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        activity.findViewById(R.id.reminder_button).performClick();
        runUntil("the reminder", () -> texts(activity).contains("Do not remind me"));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The alarm fires 5 × 60000 = 300000 ms before the start; a programme at 20:00 gives
        // 19:55.
        assertEquals(programme.start.getTime() - 5 * 60000, scheduled.get(0).getTriggerAtMs());
        assertEquals(1, reminderRows());

        // The same button toggles: a second click removes both the alarm and the table row.
        activity.findViewById(R.id.reminder_button).performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, reminderRows());

        // A third click sets the reminder again, so a stored row exists for the boot broadcast to
        // re-arm.
        activity.findViewById(R.id.reminder_button).performClick();
        // A reboot drops the alarms; the boot broadcast arms them again from the stored reminders.
        alarms.cancelAll();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runUntil("the alarm again", () -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        assertEquals(programme.start.getTime() - 5 * 60000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        // Sending the PendingIntent delivers the alarm as the system would.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        runUntil("the notification", () -> shadowOf(notifications).getNotification(0) != null);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("In 5 minutes starts: News 24 - " + programme.title, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The same alarm delivered again shows nothing.
        notifications.cancelAll();
        // The same alarm is sent again, and after idling no notification may appear.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        // Tapping it starts the program again with the channel's id.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        MainActivity opened = controller.get();
        runUntil("the intro", () -> shows(opened, R.id.continue_textView));
        opened.findViewById(R.id.continue_textView).performClick();
        runUntil("the channel's screen", () -> opened.tvFragment != null && opened.tvFragment.getView() != null);
        // 102 is News 24's channel id, the id storeReminder also uses for it.
        assertEquals("102", opened.tvFragment.getIdContent());
    }

    @Test
    public void aReminderChangedOrRemovedByItsUriWithAChoiceOfChannelsLeavesTheOthers() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Every reminder starts one day ahead; 86400000 ms is 24 hours.
        long start = System.currentTimeMillis() + 86400000L;
        Uri[] reminders = new Uri[3];
        for (int i = 0; i < reminders.length; i++) {
            Reminder reminder = new Reminder();
            reminder.channelId = String.valueOf(101 + i);
            reminder.channel = "Channel " + reminder.channelId;
            reminder.programme = new Programme();
            reminder.programme.title = "Evening news";
            reminder.programme.start = new Date(start);
            reminder.programme.genres = new ArrayList<>(Collections.singletonList("News"));
            reminder.programme.image = "";
            // Each row's URI is built from the id the insert returned as its last path segment.
            reminders[i] = Uri.withAppendedPath(QuavebexContentProvider.CONTENT_URI_REMINDER,
                    resolver.insert(QuavebexContentProvider.CONTENT_URI_REMINDER, reminder.getContentValues()).getLastPathSegment());
        }
        // The selection limits changes to channels 101 and 102, so the reminder on channel 103 is
        // outside it.
        String oneOf = "channel_id = ? OR channel_id = ?";
        String[] channels = {"101", "102"};

        ContentValues later = new ContentValues();
        later.put("epg_start", start + 3600000L);
        // The update goes to row 0 (channel 101) and the delete to row 1 (channel 102), one row
        // each, which leaves rows 0 and 2.
        assertEquals(1, resolver.update(reminders[0], later, oneOf, channels));
        assertEquals(1, resolver.delete(reminders[1], oneOf, channels));
        assertEquals(2, reminderRows());
    }

    @Test
    public void aStoredReminderWithoutGenresIsListed() throws Exception {
        // The reminder is stored before launch, so the reminder list reads it at start.
        storeReminder(System.currentTimeMillis() + 86400000L);

        MainActivity activity = launchToChannels(null, null);
        menu(activity, R.id.reminder);
        runUntil("the reminder", () -> texts(activity).contains("Evening news"));

        // a reboot arms its alarm again too
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarms.cancelAll();
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runUntil("the alarm again", () -> shadowOf(alarms).getScheduledAlarms().size() == 1);
    }

    @Test
    public void aLeadTimeTooLargeForANumberIsNotSaved() throws Exception {
        // 40 days ahead, so a lead time of four weeks still lies in the future.
        long start = System.currentTimeMillis() + 40 * 86400000L;
        storeReminder(start);
        MainActivity activity = launchToChannels(null, null);
        menu(activity, R.id.reminder);
        runUntil("the reminders", () -> shows(activity, R.id.minute_editText) && activity.reminderList.size() == 1);
        ((TextView) activity.findViewById(R.id.minute_editText)).setText("99999999999");
        activity.findViewById(R.id.save_button).performClick();
        assertEquals(5, prefs().getInt("remindBefore", 5));
        assertEquals("", ((TextView) activity.findViewById(R.id.minute_editText)).getText().toString());

        // four weeks ahead: the stored reminder's alarm is armed again that long before its start
        ((TextView) activity.findViewById(R.id.minute_editText)).setText("40320");
        activity.findViewById(R.id.save_button).performClick();
        assertEquals(40320, prefs().getInt("remindBefore", 5));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(start - 40320 * 60000L, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    /** Stores a reminder of News 24's evening news; the genres column is left empty, as the table allows. */
    private static void storeReminder(long start) {
        // No genres column is put, which is the case the test for a stored reminder without genres
        // covers.
        ContentValues values = new ContentValues();
        values.put("channel_id", "102");
        values.put("channel", "News 24");
        values.put("epg_title", "Evening news");
        values.put("epg_duration", 1800);
        values.put("epg_start", start);
        values.put("epg_image", "");
        RuntimeEnvironment.getApplication().getContentResolver().insert(QuavebexContentProvider.CONTENT_URI_REMINDER, values);
    }
}
