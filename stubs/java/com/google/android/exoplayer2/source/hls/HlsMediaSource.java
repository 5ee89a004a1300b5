// Stand-in for ExoPlayer's HlsMediaSource: an HLS stream whose playlist and keys are loaded on prepare.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.net.URL;
import java.util.List;

public final class HlsMediaSource implements MediaSource {

    public static final class Factory {

        private HlsPlaylistParser playlistParser = new HlsPlaylistParser();

        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public Factory setPlaylistParser(HlsPlaylistParser playlistParser) {
            this.playlistParser = playlistParser;
            return this;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, playlistParser);
        }
    }

    private final Uri uri;
    private final HlsPlaylistParser playlistParser;

    private HlsMediaSource(Uri uri, HlsPlaylistParser playlistParser) {
        this.uri = uri;
        this.playlistParser = playlistParser;
    }

    @Override
    public long load(List<TrackGroup> audioGroups) throws IOException {
        // java.net.URL, so protocols the app registers, like encrypted-file, are opened by the app.
        return playlistParser.parse(new URL(uri.toString()), audioGroups);
    }
}
