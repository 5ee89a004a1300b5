/*
 * Creates one MyNotificationManager on the first request and returns that same instance on every
 * later call, since the private static field is set nowhere else.
 */
package sk.quavebex.smartiptv.factory;

import sk.quavebex.smartiptv.data.MyNotificationManager;

public class NotificationManagerFactory {

    private static MyNotificationManager myNotificationManager;

    public static MyNotificationManager getMyNotificationManager() {
        if (myNotificationManager == null)
            myNotificationManager = new MyNotificationManager();
        return myNotificationManager;
    }

}
