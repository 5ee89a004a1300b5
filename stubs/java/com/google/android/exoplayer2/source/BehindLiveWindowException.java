// Stand-in for ExoPlayer's BehindLiveWindowException: a live stream read from before its window.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
}
