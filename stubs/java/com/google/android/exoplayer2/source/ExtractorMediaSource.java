// Stand-in for ExoPlayer's ExtractorMediaSource: a progressive stream; nothing is read from it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.List;

public final class ExtractorMediaSource implements MediaSource {

    public static final class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource();
        }
    }

    @Override
    public long load(List<TrackGroup> audioGroups) {
        return 0;
    }
}
