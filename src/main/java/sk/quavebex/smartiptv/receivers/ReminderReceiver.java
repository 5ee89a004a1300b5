/*
 * Turns a reminder broadcast into a status-bar notification that opens MainActivity with the
 * reminder's channel id attached. The channel and start time of the last notified reminder are
 * kept in preferences. A broadcast that matches both is dropped, so a repeated broadcast for the
 * same programme notifies only once. The wording of the message depends on the lead-time setting.
 */
package sk.quavebex.smartiptv.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Date;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.data.Reminder;

public class ReminderReceiver extends BroadcastReceiver {

    @SuppressWarnings("Convert2Diamond")
    @Override
    public void onReceive(final Context context, Intent intent) {

        Reminder reminder = new Reminder();
        reminder.channelId = intent.getStringExtra("sk.quavebex.antikgo.channelId");
        reminder.channel = intent.getStringExtra("sk.quavebex.antikgo.channel");
        reminder.programme = new Programme();
        reminder.programme.title = intent.getStringExtra("sk.quavebex.antikgo.programme");
        // A missing start extra becomes time 0.
        reminder.programme.start = new Date(intent.getLongExtra("sk.quavebex.antikgo.start", 0));

        SharedPreferences settings = context.getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
        String notificationChannel = settings.getString("notificationChannel", "");
        long notificationStart = settings.getLong("notificationStart", 0);
        // Everything below, including building and posting the notification, runs only inside this
        // branch.
        if (!reminder.channelId.equals(notificationChannel) || reminder.programme.start.getTime() != notificationStart) {
            // Saved before the notification is built, so the next duplicate broadcast is filtered
            // out.
            settings.edit()
                    .putString("notificationChannel", reminder.channelId)
                    .putLong("notificationStart", reminder.programme.start.getTime())
                    .apply();

        String message;
        int minutesBefore = settings.getInt("remindBefore", 5);
        // The unit text is chosen by count: 1 uses minute_1, 2 to 4 use minute_2_4, 5 and up use
        // minute_5. The default of 5 gives the about text, then 5, the minute_5 text, the starts
        // text, and then the channel and title. Zero or less uses the just_beginning text with no
        // count.
        if (minutesBefore > 0) {
            String minutes;
            if (minutesBefore == 1) {
                minutes = context.getString(R.string.minute_1);
            } else if (minutesBefore < 5) {
                minutes = context.getString(R.string.minute_2_4);
            } else {
                minutes = context.getString(R.string.minute_5);
            }

            message = context.getString(R.string.about) + " " + minutesBefore + " " + minutes + " " + context.getString(R.string.starts) + ": " + reminder.channel + " - " + reminder.programme.title;
        } else {
            message = context.getString(R.string.just_beginning) + ": " + reminder.channel + " - " + reminder.programme.title;
        }

        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_01")
                .setSmallIcon(R.drawable.ic_tv)
                .setContentTitle(context.getString(R.string.reminder))
                .setContentText(message)
                .setAutoCancel(true);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // The channel id goes as an extra on the intent that a tap launches.
        resultIntent.putExtra("sk.quavebex.antikgo.channelId", reminder.channelId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Notification id 0 is fixed, so a new reminder replaces any earlier one still
            // showing.
            notificationManager.notify(0, builder.build());
        }
        }
    }
}
