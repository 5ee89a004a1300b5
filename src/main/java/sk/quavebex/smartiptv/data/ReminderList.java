/*
 * Keeps the in-memory list of programme reminders in step with AlarmManager. Adding a reminder
 * schedules a wake-up alarm that broadcasts to ReminderReceiver, and removing one cancels it. Each
 * alarm is keyed by the reminder id, cast to int, as the PendingIntent request code, so ids must
 * be unique in int range. minutesBefore starts at 0, so set it before adding; reloadReminders
 * re-arms every alarm after it changes.
 */
package sk.quavebex.smartiptv.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sk.quavebex.smartiptv.receivers.ReminderReceiver;

public class ReminderList
{
	private List<Reminder> reminders;
	private AlarmManager alarmManager;
	private Context context;
	private int minutesBefore;

	public ReminderList(Context context, int capacity)
	{
		this.context = context;
		reminders = new ArrayList<>(capacity);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public void add(Reminder reminder)
	{
		reminders.add(reminder);
		setReminder(reminder);
	}

	public int size()
	{
		return reminders.size();
	}

	public Reminder get(int position)
	{
		return reminders.get(position);
	}

	/**
	 * Matches on channel id and exact start time, removes only the first hit and returns its id,
	 * or -1 if nothing matched.
	 */
	public long remove(String channelId, Date startTime)
	{
		for (int i = 0; i < size(); i++)
		{
			if (channelId.equals(get(i).channelId) && startTime.compareTo(get(i).programme.start) == 0)
			{
				final long id = get(i).id;
				reminders.remove(i);
				cancelReminder((int) id);
				return id;
			}
		}
		return -1;
	}

	private void setReminder(final Reminder reminder)
	{
		Intent notifyIntent = new Intent(context, ReminderReceiver.class);
		notifyIntent.putExtra("sk.quavebex.antikgo.channelId", reminder.channelId);
		notifyIntent.putExtra("sk.quavebex.antikgo.channel", reminder.channel);
		notifyIntent.putExtra("sk.quavebex.antikgo.programme", reminder.programme.title);
		notifyIntent.putExtra("sk.quavebex.antikgo.start", reminder.programme.start.getTime());
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code. Setting an alarm with it replaces the earlier alarm, so re-arming does not
		// duplicate.
		PendingIntent pending = PendingIntent.getBroadcast(context, (int) reminder.id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Subtracts the lead time in milliseconds: with minutesBefore 5 and a 20:00 start, the
		// alarm fires at 19:55. The product is a long, so a lead time of weeks stays right.
		long time = reminder.programme.start.getTime() - minutesBefore*60*1000L;
		// From KitKat on, set may be deferred, so setExact keeps the reminder on time. RTC_WAKEUP
		// fires at wall-clock time and wakes the device.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pending);
		}
		else
		{
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, pending);
		}
	}

	private void cancelReminder(final int reminderId)
	{
		Intent notifyIntent = new Intent(context, ReminderReceiver.class);
		// Cancelling rebuilds an equal PendingIntent from the same receiver class and request
		// code. Extras are ignored in that match, so an intent without them still finds the alarm.
		PendingIntent pending = PendingIntent.getBroadcast(context, reminderId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pending);
	}

	public void setMinutesBefore(int minutesBefore) {
		this.minutesBefore = minutesBefore;
	}
	
	
	/**
	 * Calls setReminder for each entry, replacing each pending alarm with one at the current lead
	 * time.
	 */
	public void reloadReminders()
	{
		for (int i = 0; i < size(); i++)
			setReminder(get(i));
	}
}
