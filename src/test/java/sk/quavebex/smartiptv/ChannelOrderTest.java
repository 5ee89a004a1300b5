package sk.quavebex.smartiptv;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelOrderTest extends ServerTestBase {

    @Test
    public void drag() throws Exception {
        prefs().edit().putBoolean("channelsDisplay", true).apply();
        MainActivity activity = launchToChannels(null, null);
        RecyclerView list = ((DragListView) activity.channelFragment.pagerAdapter.getItem(0).getView().findViewById(R.id.dragListView)).getRecyclerView();
        View from = list.getChildAt(0), to = list.getChildAt(1);
        System.out.println("ROWS " + texts(from) + " " + texts(to));
        int[] a = new int[2], b = new int[2];
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        float x = a[0] + from.getWidth() / 2f, y = a[1] + from.getHeight() / 2f, y2 = y + to.getHeight() + 10;
        System.out.println("DRAG " + x + "," + y + " -> " + y2);
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        System.out.println("DOWN done");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        System.out.println("LONG done");
        for (int step = 1; step <= 10; step++) {
            touch(activity, down, MotionEvent.ACTION_MOVE, x, y + (y2 - y) * step / 10);
            System.out.println("MOVE " + step);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x, y2);
        System.out.println("UP done");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        System.out.println("PREF " + prefs().getString("channelsTvOrder", null));
    }

    private static void touch(MainActivity activity, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
