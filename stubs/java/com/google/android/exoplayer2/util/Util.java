// Stand-in for ExoPlayer's Util: the user agent and the content type of a stream URI.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {

    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }

    // An .m3u8 path, or the override extension m3u8, is HLS; anything else is progressive.
    public static int inferContentType(Uri uri, String overrideExtension) {
        String path = overrideExtension != null ? "." + overrideExtension : uri.getPath();
        return path != null && path.toLowerCase(Locale.US).endsWith(".m3u8") ? C.TYPE_HLS : C.TYPE_OTHER;
    }
}
