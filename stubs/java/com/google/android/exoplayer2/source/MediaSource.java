// Stand-in for ExoPlayer's MediaSource: what SimpleExoPlayer prepares.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.util.List;

public interface MediaSource {

    // Loads what playback needs, off the main thread; adds the audio track groups found and
    // returns the duration in ms.
    long load(List<TrackGroup> audioGroups) throws IOException;
}
