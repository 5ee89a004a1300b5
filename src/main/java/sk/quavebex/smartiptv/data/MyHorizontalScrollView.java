/*
 * HorizontalScrollView that forwards every scroll position change to one optional listener. The
 * listener is attached after construction through setMyScrollViewListener. It receives the same
 * new and old coordinates the framework passes to onScrollChanged.
 */
package sk.quavebex.smartiptv.data;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {

    private float x;
    MyScrollViewListener mMyScrollViewListener;

    /**
     * The callback receives the new left and top scroll offsets, followed by the previous ones.
     */
    public interface MyScrollViewListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyScrollViewListener(MyScrollViewListener scrollChangedListener) {
        mMyScrollViewListener = scrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first, so the view's own scroll handling is done before the listener hears of
        // the change. With no listener set, nothing is forwarded.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mMyScrollViewListener != null) {
            mMyScrollViewListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

}
