// Stand-in for ExoPlayer's DataSource: only its Factory type; media sources open their URLs through java.net.URL.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
