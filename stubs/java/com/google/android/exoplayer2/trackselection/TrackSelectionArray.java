// Stand-in for ExoPlayer's TrackSelectionArray: the stand-in player selects no tracks, so it is empty.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
