/*
 * Registers the reminders notification channel on Android 8.0 and later, where posted
 * notifications need a channel. On older versions it does nothing.
 */
package sk.quavebex.smartiptv.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import sk.quavebex.smartiptv.R;

public class MyNotificationManager {

    public MyNotificationManager() {
    }

    public void createNotificationChannel(Context context) {
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The user-visible channel name comes from the localized reminders string.
            String name = context.getString(R.string.reminders);

            // create android channel
            NotificationChannel androidChannel = new NotificationChannel("my_channel_01",
                    name, NotificationManager.IMPORTANCE_HIGH);

            androidChannel.enableLights(true);
            androidChannel.enableVibration(true);

            // Registering again with the same id does not create a duplicate channel.
            // Notifications meant for this channel must use the same id string.
            notificationManager.createNotificationChannel(androidChannel);


        }
    }
}
