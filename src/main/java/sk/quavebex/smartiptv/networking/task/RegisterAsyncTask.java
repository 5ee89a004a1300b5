/*
 * Registers this device with the server, using its device id as the username, through a request
 * handler supplied by the caller. On any answer it sets both 'registered' and 'tryRegister' in
 * preferences and asks for settings again. GetSettingsAsyncTask checks those two flags, so a later
 * failed settings request then shows a connection error instead of registering again.
 */
package sk.quavebex.smartiptv.networking.task;

import android.content.Context;
import android.os.AsyncTask;

import quavebex.sk.apicomunication.io.RequestHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.networking.TvNetworking;

public class RegisterAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private RequestHandler requestHandler;

    public RegisterAsyncTask(MainActivity activity, RequestHandler requestHandler) {
        activityReference = new WeakReference<>(activity);
        this.requestHandler = requestHandler;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (activityReference.get() == null) return null;
        JSONObject jsonReq = new JSONObject();
        try {
            jsonReq.put("function", "Register");
            jsonReq.put("username", Device.getDeviceId(activityReference.get()));
            jsonReq.put("device", Device.getDevice(activityReference.get()));
            // The caller's handler is used here rather than the activity's.
            return requestHandler.handleRequest(jsonReq);
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if (activityReference.get() == null) return;
        if (jsonObject != null) {
            activityReference.get().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).edit()
                    .putBoolean("registered", true).putBoolean("tryRegister", true)
                    .apply();
            TvNetworking.getSetting(activityReference.get());

        } else {
            // On failure neither flag is written, so a later failed settings request can start
            // registration again.
            activityReference.get().channelFragment.hideProgressBar();
            activityReference.get().showMessage(activityReference.get().getString(R.string.message_fail_connect));
        }
    }
}
