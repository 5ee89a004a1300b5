package sk.quavebex.smartiptv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgScreensTest extends ServerTestBase {

    @Test
    public void programmeOverviewShowsEveryTvChannelsProgrammes() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        runUntil("what is on now", () -> MainActivity.channelsTv.get(1).actual != null);
        String now = MainActivity.channelsTv.get(1).actual.title;
        menu(activity, R.id.programme);
        runUntil("the overview", () -> shows(activity, R.id.programme_listView) && texts(activity).contains("News 24") && texts(activity).contains(now));
    }

    @Test
    public void epgGridShowsTodaysProgrammesOfTheTvChannels() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        runUntil("what is on now", () -> MainActivity.channelsTv.get(1).actual != null);
        String now = MainActivity.channelsTv.get(1).actual.title;
        menu(activity, R.id.new_programme);
        runUntil("the EPG grid", () -> !shows(activity, R.id.loading_layout) && texts(activity).contains("News 24") && texts(activity).contains(now));
    }
}
