// Stand-in for ExoPlayer's DefaultRenderersFactory: the stand-in player builds no renderers.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {

    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    public DefaultRenderersFactory(Context context, int extensionRendererMode) {
    }
}
