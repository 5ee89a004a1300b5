// Stand-in for ExoPlayer's C: the constants the player code uses.
package com.google.android.exoplayer2;

public final class C {

    public static final int INDEX_UNSET = -1;

    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;

    // Marks an int holding a TYPE_* content type.
    public @interface ContentType {
    }
}
