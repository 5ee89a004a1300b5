// Stand-in for ExoPlayer's RandomTrackSelection: only its Factory, which the stand-in selector does not use.
package com.google.android.exoplayer2.trackselection;

public final class RandomTrackSelection {

    public static final class Factory implements TrackSelection.Factory {
    }
}
