/*
 * Shows progress text on the main activity's channel fragment and makes its progress layout
 * visible.
 */
package sk.quavebex.smartiptv.data;

import android.view.View;

import sk.quavebex.smartiptv.MainActivity;

public class ProgressHandler {

    private MainActivity activity;

    public ProgressHandler(MainActivity activity){
        this.activity = activity;
    }

    /**
     * text is a string resource id. The layout is made visible only when it is GONE, so an
     * INVISIBLE layout stays hidden. Either view may be null and is then skipped.
     */
    public void setTextProgress(int text){
        if(activity.channelFragment.progressTextView != null) {
            activity.channelFragment.progressTextView.setText(text);
        }
        if (activity.channelFragment.progressLayout != null && activity.channelFragment.progressLayout.getVisibility() == View.GONE) {
            activity.channelFragment.progressLayout.setVisibility(View.VISIBLE);
        }
    }
}
