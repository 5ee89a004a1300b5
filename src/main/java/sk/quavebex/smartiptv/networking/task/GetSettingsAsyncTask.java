/*
 * Asks the server for this device's settings and, from the answer, either stores the returned
 * flags or falls back to registration. The request carries the device id and device description.
 * onPostExecute writes flags into the app's private preferences and forwards the statistics URL
 * and collection interval to the activity. When no answer arrives and neither the 'tryRegister'
 * nor the 'registered' preference flag is set, it starts registration through TvNetworking.
 * RegisterAsyncTask sets both of those flags on success.
 */
package sk.quavebex.smartiptv.networking.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.networking.TvNetworking;

public class GetSettingsAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;

    public GetSettingsAsyncTask(MainActivity activity) {
        activityReference = new WeakReference<>(activity);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (activityReference.get() == null) return null;
        JSONObject jsonReq = new JSONObject();
        try {
            jsonReq.put("function", "MwGetSettings");
            jsonReq.put("mac_address", Device.getDeviceId(activityReference.get()));
            jsonReq.put("ip_address", "");
            jsonReq.put("device", Device.getDevice(activityReference.get()));
            return activityReference.get().getRequestHandler().handleRequest(jsonReq);
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if (activityReference.get() == null) return;
        SharedPreferences settings = activityReference.get().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
        if (jsonObject != null) {
            // Any answer, even one with an error code, marks the activity as registered, and only
            // the code decides what else happens.
            activityReference.get().registered = true;
            // A missing code counts as 200, so an answer without one is handled as success.
            int code = jsonObject.optInt("code", 200);
            if (code == 200) {
                settings
                        .edit()
                        .putBoolean("maximReg", true)
                        .putBoolean("isAnonymous", jsonObject.optJSONObject("setting").optJSONObject("data").optBoolean("is_anonymous"))
                        .putBoolean("maximDebugMode", jsonObject.optJSONObject("setting").optJSONObject("data").optBoolean("debug_mode", false))
                        .apply();
                // A missing URL yields null and a missing interval yields 60, and both go to
                // setSettings together.
                String statisticsURL = jsonObject.optJSONObject("setting").optJSONObject("data").optString("channel_stats_url", null);
                int statisticsTime = jsonObject.optJSONObject("setting").optJSONObject("data").optInt("channel_stats_collect_data_time", 60);
                activityReference.get().setSettings(statisticsURL, statisticsTime);
            } else {
                activityReference.get().channelFragment.hideProgressBar();
                // 403 and 416 show their own messages, and any other non-200 code only hides the
                // progress bar.
                if (code == 403)
                    activityReference.get().showMessage(activityReference.get().getString(R.string.message_limit_error));
                else if (code == 416)
                    activityReference.get().showMessage(activityReference.get().getString(R.string.message_limit_exceeded));
            }
        } else {
            // A missing answer starts registration only if neither flag is set; once either is
            // stored, the user just sees the connection-failure message.
            if (!settings.getBoolean("tryRegister", false) && !settings.getBoolean("registered", false)) {
                TvNetworking.register(activityReference.get());
            } else {
                activityReference.get().channelFragment.hideProgressBar();
                activityReference.get().showMessage(activityReference.get().getString(R.string.message_fail_connect));
            }
        }
    }
}
