// Stand-in for ExoPlayer's RenderersFactory: the stand-in player builds no renderers.
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
