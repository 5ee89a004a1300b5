// Stand-in for ExoPlayer's AdaptiveTrackSelection: only its Factory, which the stand-in selector does not use.
package com.google.android.exoplayer2.trackselection;

public class AdaptiveTrackSelection {

    public static final class Factory implements TrackSelection.Factory {
    }
}
