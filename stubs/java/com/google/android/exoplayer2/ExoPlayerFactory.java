// Stand-in for ExoPlayer's ExoPlayerFactory.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    /**
     * renderersFactory is ignored; ExoPlayer builds the player's renderers with it.
     */
    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory, DefaultTrackSelector trackSelector) {
        return new SimpleExoPlayer(trackSelector);
    }
}
