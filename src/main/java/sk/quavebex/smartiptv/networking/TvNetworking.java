/*
 * Starts the TV-side background work: device registration, settings, channel list, current and
 * ranged EPG, device list and channel switching. Registration, settings and channels keep their
 * running task in static fields, each call replacing the last, while the other methods start a
 * task and drop the reference. The three stored tasks are Android AsyncTasks, so they must be
 * started from the main thread.
 */
package sk.quavebex.smartiptv.networking;

import android.os.AsyncTask;

import quavebex.sk.apicomunication.io.RequestHandler;

import java.util.List;

import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.data.MultiEpg;
import sk.quavebex.smartiptv.fragments.NewProgrammeFragment;
import sk.quavebex.smartiptv.fragments.ProgrammeFragment;
import sk.quavebex.smartiptv.fragments.TVFragment;
import sk.quavebex.smartiptv.networking.task.GetActualEpgAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetChannelsAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetEpgAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetMyDeviceListAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetSettingsAsyncTask;
import sk.quavebex.smartiptv.networking.task.RegisterAsyncTask;
import sk.quavebex.smartiptv.networking.task.SwitchChannelAsyncTask;

public class TvNetworking {

    /**
     * Each field holds the task most recently returned by execute(); a second call overwrites it
     * without cancelling the earlier task.
     */
    public static AsyncTask<Void, Void, JSONObject> settingsAsyncTask;
    public static AsyncTask<Void, Void, JSONObject> registerAsyncTask;

    public static AsyncTask<Void, Void, Boolean> channelsAsyncTask;


    public static void register(MainActivity mainActivity) {
        // Each registration builds a new request handler from the activity's API address and a
        // fixed client name, with debug output switched off before the task receives it.
        RequestHandler requestHandler = new RequestHandler(mainActivity.apiIp, "QuavebexTVGO");
        requestHandler.setDebug(false);
        registerAsyncTask = new RegisterAsyncTask(mainActivity, requestHandler).execute();
    }

    public static void getSetting(MainActivity mainActivity) {
        settingsAsyncTask = new GetSettingsAsyncTask(mainActivity).execute();
    }

    public static void getChannels(String id, MainActivity mainActivity) {
        // The flag is raised before the task starts, so it is already set while the channel list
        // loads.
        mainActivity.loadChannels = true;
        channelsAsyncTask = new GetChannelsAsyncTask(mainActivity, id).execute();
    }

    public static void getActualEpg(MainActivity mainActivity, String[] channelIds) {
        new GetActualEpgAsyncTask(mainActivity, channelIds).execute();
    }

    public static void getActualEpg(ProgrammeFragment programmeFragment) {
        new GetActualEpgAsyncTask(programmeFragment).execute();
    }

    public static void getEpgData(NewProgrammeFragment newProgrammeFragment, List<MultiEpg> multiEpgList, String from, String to) {
        new GetEpgAsyncTask(newProgrammeFragment, multiEpgList, from, to).execute();
    }

    public static void getMyDeviceList(TVFragment tvFragment) {
        new GetMyDeviceListAsyncTask(tvFragment).execute();
    }

    public static void switchChannel(Device device, MainActivity mainActivity) {
        new SwitchChannelAsyncTask(mainActivity, device).execute();
    }

}
