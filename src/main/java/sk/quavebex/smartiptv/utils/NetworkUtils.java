/*
 * Reports whether the device has an active network that is connected, and returns false when there
 * is no context, no connectivity service or no active network.
 */
package sk.quavebex.smartiptv.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkUtils {

    public static boolean isOnline(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = con != null ? con.getActiveNetworkInfo() : null;

        return ni != null && ni.isConnected();
    }
}
