// Stand-in for ExoPlayer's MediaCodecUtil: only its decoder query failure type.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecUtil {

    public static class DecoderQueryException extends Exception {
    }
}
