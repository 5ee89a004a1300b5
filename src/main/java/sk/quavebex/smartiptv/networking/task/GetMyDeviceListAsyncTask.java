/*
 * Requests the list of devices registered to the account and opens a dialog showing it. Only the
 * activity is kept, weakly; the fragment passed in supplies nothing else. Any build or network
 * failure gives a null result, and then no dialog appears.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.dialogs.DeviceListDialog;
import sk.quavebex.smartiptv.fragments.TVFragment;

/**
 * Class that get registered devices from server
 */

public class GetMyDeviceListAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;

    public GetMyDeviceListAsyncTask(TVFragment fragment) {
        this.activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
    }

    /**
     * Sends request and get  result in background
     *
     * @param voids
     * @return JSON response, or null on failure
     */
    @Override
    protected JSONObject doInBackground(Void... voids) {
        if (activityReference.get() == null) return null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("function", "MwGetMyDeviceList");
            // The request marks the device type as stb and also sends the full device description.
            jsonObject.put("device_type", "stb");
            jsonObject.put("device", Device.getDevice(activityReference.get()));
            return activityReference.get().getRequestHandler().handleRequest(jsonObject);
        } catch (JSONException | IOException ignored) {
        }
        // Reached only after an exception, so onPostExecute gets null.
        return null;
    }

    /**
     * Show all registered devices for your account
     *
     * @param result
     */
    @Override
    protected void onPostExecute(JSONObject result) {
        if (activityReference.get() == null) return;
        // On failure nothing is shown, and no error message is raised.
        if (result != null)
            new DeviceListDialog(activityReference.get(), result).show();
    }

}
