// Stand-in for ExoPlayer's ExoPlaybackException: a playback failure of a given type.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;

    public final int type;

    public ExoPlaybackException(int type, Exception cause) {
        super(cause);
        this.type = type;
    }

    public Exception getSourceException() {
        return (Exception) getCause();
    }

    public Exception getRendererException() {
        return (Exception) getCause();
    }
}
