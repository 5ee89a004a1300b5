// Stand-in for ExoPlayer's PlayerView: an empty view, since the stand-in player renders no video and it shows no controller.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.ErrorMessageProvider;

public class PlayerView extends FrameLayout {

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setErrorMessageProvider(ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider) {
    }

    public void setUseController(boolean useController) {
    }

    public void setResizeMode(int resizeMode) {
    }

    public void setPlayer(SimpleExoPlayer player) {
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
    }
}
