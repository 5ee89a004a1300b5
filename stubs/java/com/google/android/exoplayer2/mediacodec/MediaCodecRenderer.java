// Stand-in for ExoPlayer's MediaCodecRenderer: only its decoder failure type; the stand-in player decodes nothing.
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {

    public static class DecoderInitializationException extends Exception {

        public final String decoderName;
        public final boolean secureDecoderRequired;

        public DecoderInitializationException(String decoderName, boolean secureDecoderRequired, Throwable cause) {
            super(cause);
            this.decoderName = decoderName;
            this.secureDecoderRequired = secureDecoderRequired;
        }
    }
}
