package sk.quavebex.smartiptv;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelListsTest extends ServerTestBase {

    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " shown=" + v.isShown() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void explore() throws Exception {
        MainActivity activity = launch();
        runUntil("the intro", () -> shows(activity, R.id.continue_textView));
        activity.findViewById(R.id.continue_textView).performClick();
        runUntil("the TV channels", () -> texts(activity).contains("Metro TV"));
        runUntil("epg", () -> MainActivity.channelsTv.get(0).actual != null);
        dump(activity.findViewById(R.id.toolbar), "");
        System.out.println("FIND " + activity.findViewById(R.id.action_change_view));
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(3).select();
        runUntil("own", () -> texts(activity).contains("Home Videos"));
        System.out.println("TEXTS " + texts(activity));
        tabs.getTabAt(0).select();
        runUntil("tv", () -> texts(activity).contains("Metro TV"));
        activity.findViewById(R.id.action_change_view).performClick();
        runUntil("list", () -> shows(activity, R.id.channel_name_big_textView));
        System.out.println("PREF " + prefs().getAll());
        System.out.println("TEXTS " + texts(activity));
        activity.findViewById(R.id.action_change_view).performClick();
        runUntil("grid", () -> shows(activity, R.id.name_textView) && !shows(activity, R.id.channel_name_big_textView));
        System.out.println("PREF " + prefs().getAll());
        // pull to refresh
        java.util.ArrayList<?> before = MainActivity.channelsTv;
        View list = activity.findViewById(R.id.dragListView);
        int[] at = new int[2]; list.getLocationInWindow(at);
        long down = android.os.SystemClock.uptimeMillis();
        touch(activity, down, android.view.MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 20);
        for (int i = 1; i <= 10; i++) touch(activity, down, android.view.MotionEvent.ACTION_MOVE, at[0] + 50, at[1] + 20 + i * 30);
        touch(activity, down, android.view.MotionEvent.ACTION_UP, at[0] + 50, at[1] + 320);
        runUntil("reload", () -> MainActivity.channelsTv != before);
        runUntil("shown", () -> texts(activity).contains("Metro TV"));
        System.out.println("RELOADED");
    }

    static void touch(MainActivity activity, long down, int action, float x, float y) {
        android.view.MotionEvent e = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }
}
