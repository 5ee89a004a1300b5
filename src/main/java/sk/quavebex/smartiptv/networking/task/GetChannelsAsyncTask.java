/*
 * Loads the channel lists as a chain of tasks: tv, then radio, then cam, then own. Each
 * onPostExecute updates the progress text and starts the next type through
 * TvNetworking.getChannels. doInBackground fetches one type with its promo entries and stores the
 * parsed list in MainActivity's static fields. It also makes sure the matching order list exists
 * and rebuilds the derived channel list through ChannelUtils. Only a successful own step returns
 * true, so the list setup and the actual-guide request for all collected channel ids happen once,
 * at the end of the chain.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.data.ChannelFactory;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.networking.TvNetworking;
import sk.quavebex.smartiptv.utils.ChannelUtils;

public class GetChannelsAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private WeakReference<MainActivity> activityReference;
    /**
     * Expected to be "tv", "radio", "cam" or "own". Any other value sends a request but stores
     * nothing and starts no next step.
     */
    private String type;

    public GetChannelsAsyncTask(MainActivity activity, String type) {
        this.activityReference = new WeakReference<>(activity);
        this.type = type;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (activityReference.get() == null) return false;

        try {
            JSONObject request = new JSONObject();
            request.put("function", "ChannelList");
            // A single request with offset 0 and limit 1000. No further pages are requested.
            request.put("limit", 1000);
            request.put("offset", 0);
            request.put("type", type);
            request.put("promo", true);
            request.put("device", Device.getDevice(activityReference.get()));

            JSONObject response = activityReference.get().getRequestHandler().handleRequest(request);

            if(response != null) {
                JSONArray jsonPromo;
                switch (type) {
                    case "tv":
                        jsonPromo = null;
                        // promo is optional, and ChannelFactory receives null when it is absent.
                        if(response.has("promo")) {
                            jsonPromo = response.getJSONArray("promo");
                        }
                        MainActivity.channelsTv = ChannelFactory.fromJSON(response.getJSONArray("channels"), jsonPromo);

                        // Order lists are created once and never replaced here, so an existing
                        // order survives a reload.
                        if(MainActivity.channelsTvOrder == null) {
                            MainActivity.channelsTvOrder = new ArrayList<>();
                        }

                        MainActivity.channelListTv = ChannelUtils.getChannelListTv();

                        // Only the tv branch reads list_valid. Its "to" timestamp is stored on the
                        // activity, or 0 when the timestamp key is missing.
                        if(response.has("list_valid")) {
                            JSONObject jsonListValid = response.getJSONObject("list_valid");

                            activityReference.get().channelsValidTo = jsonListValid.getJSONObject("to").optLong("timestamp");
                        }
                        // The tv, radio and cam branches break and fall through to return false.
                        // That keeps onPostExecute from setting up the lists before own has
                        // loaded.
                        break;
                    case "radio":
                        jsonPromo = null;
                        if(response.has("promo")) {
                            jsonPromo = response.getJSONArray("promo");
                        }
                        MainActivity.channelsRadio = ChannelFactory.fromJSON(response.getJSONArray("channels"), jsonPromo);

                        if(MainActivity.channelsRadioOrder == null) {
                            MainActivity.channelsRadioOrder = new ArrayList<>();
                        }

                        MainActivity.channelListRadio = ChannelUtils.getChannelListRadio();
                        break;
                    case "cam":
                        jsonPromo = null;
                        if(response.has("promo")) {
                            jsonPromo = response.getJSONArray("promo");
                        }
                        MainActivity.channelsCam = ChannelFactory.fromJSON(response.getJSONArray("channels"), jsonPromo);

                        if(MainActivity.channelsCamOrder == null) {
                            MainActivity.channelsCamOrder = new ArrayList<>();
                        }

                        MainActivity.channelListCam = ChannelUtils.getChannelListCam();
                        break;
                    case "own":
                        jsonPromo = null;
                        if(response.has("promo")) {
                            jsonPromo = response.getJSONArray("promo");
                        }
                        MainActivity.channelsOwn = ChannelFactory.fromJSON(response.getJSONArray("channels"), jsonPromo);

                        if(MainActivity.channelsOwnOrder == null) {
                            MainActivity.channelsOwnOrder = new ArrayList<>();
                        }

                        MainActivity.channelListOwn = ChannelUtils.getChannelListOwn();
                        // The only success path, so a true result always means the own list was
                        // just stored.
                        return true;
                }
            }
        } catch (JSONException | IOException e) {
        }

        // Also reached on a null response, on a thrown parse or IO error, and for an unrecognised
        // type.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (activityReference.get() == null) return;
        super.onPostExecute(result);

        // The next type starts whether or not this one succeeded, so a failure in tv still loads
        // radio, cam and own. The chain stops after own.
        switch (type) {
            case "tv":
                activityReference.get().progressHandler.setTextProgress(R.string.progress_radio);
                TvNetworking.getChannels("radio", activityReference.get());
                break;
            case "radio":
                activityReference.get().progressHandler.setTextProgress(R.string.progress_cam);
                TvNetworking.getChannels("cam", activityReference.get());
                break;
            case "cam":
                activityReference.get().progressHandler.setTextProgress(R.string.progress_own);
                TvNetworking.getChannels("own", activityReference.get());
                break;
        }

        // The lists are set up only when every type has one; a first load that lost a type, or a
        // failed own step, ends the chain with the connection message instead.
        if(result && MainActivity.channelsTv != null && MainActivity.channelsRadio != null && MainActivity.channelsCam != null) {
            activityReference.get().channelFragment.setupList();

            // Sized to the four list sizes and filled in that order by the loops below. For
            // example, 20 tv, 5 radio, 3 cam and 2 own give 30 slots, with the own ids at
            // positions 28 and 29.
            String[] channelIds = new String[MainActivity.channelsTv.size() + MainActivity.channelsRadio.size() + MainActivity.channelsCam.size() + MainActivity.channelsOwn.size()];

            int i = 0;

            for (Channel channel : MainActivity.channelsTv) {
                channelIds[i] = channel.content_id;
                i++;
            }

            for (Channel channel : MainActivity.channelsRadio) {
                channelIds[i] = channel.content_id;
                i++;
            }

            for (Channel channel : MainActivity.channelsCam) {
                channelIds[i] = channel.content_id;
                i++;
            }

            for (Channel channel : MainActivity.channelsOwn) {
                channelIds[i] = channel.content_id;
                i++;
            }

            // Clears the activity's loading flag, then hands every collected id to
            // TvNetworking.getActualEpg.
            activityReference.get().loadChannels = false;
            TvNetworking.getActualEpg(activityReference.get(), channelIds);
        } else if (type.equals("own")) {
            activityReference.get().channelFragment.hideProgressBar();
            activityReference.get().showMessage(activityReference.get().getString(R.string.message_fail_connect));
        }
    }
}
