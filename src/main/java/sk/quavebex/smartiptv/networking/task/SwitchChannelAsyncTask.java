/*
 * Asks the server to switch one device to the channel currently shown in the TV fragment, then
 * shows the device status from the reply as a toast. The request is built here by hand and sent
 * through the activity's request handler off the main thread.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.data.Device;

public class SwitchChannelAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private Device device;

    public SwitchChannelAsyncTask(MainActivity context, Device device) {
        // Use a WeakReference to ensure the Activity can be garbage collected
        activityReference = new WeakReference<>(context);
        this.device = device;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // Returns early if the activity has already been collected, because the channel id and the
        // request handler both come from it.
        if (activityReference.get() == null) return null;
        JSONObject jsonData = new JSONObject();

        // Read when the task runs rather than when it was created, so a channel change in between
        // is picked up.
        String channelId = activityReference.get().tvFragment.getIdContent();

        try {
            jsonData.put("function", "MwSwitchChannel");
            jsonData.put("id_content", channelId);
            jsonData.put("switch_device_id", device.id);
            jsonData.put("device", Device.getDevice(activityReference.get()));

            // Any network or JSON failure falls through to return null, and onPostExecute then
            // shows nothing.
            return activityReference.get().getRequestHandler().handleRequest(jsonData);
        } catch (JSONException | IOException ignore) { }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (activityReference.get() == null) return;
        if (result != null) {
            try {
                // Expects device_data.stb_status in the reply; if either is missing, the
                // JSONException is ignored and no toast appears.
                String message = result.getJSONObject("device_data").getString("stb_status");
                Toast.makeText(activityReference.get(), message, Toast.LENGTH_SHORT).show();
            } catch (JSONException ignore) {}

        }

    }
}
