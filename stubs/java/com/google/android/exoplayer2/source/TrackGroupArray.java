// Stand-in for ExoPlayer's TrackGroupArray.
package com.google.android.exoplayer2.source;

/**
 * Only length and get; ExoPlayer's also has EMPTY, indexOf and isEmpty.
 */
public final class TrackGroupArray {

    public final int length;
    private final TrackGroup[] trackGroups;

    public TrackGroupArray(TrackGroup... trackGroups) {
        this.trackGroups = trackGroups;
        length = trackGroups.length;
    }

    public TrackGroup get(int index) {
        return trackGroups[index];
    }
}
