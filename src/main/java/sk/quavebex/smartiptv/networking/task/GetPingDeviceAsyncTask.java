/*
 * Fetches a ping code for this device and passes it to the settings fragment. The background step
 * sends the JSON handler's ping request, checks the answer with isValidGetPingDevice and extracts
 * the code from it. A network error, a failed check or a parse error all give null.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.SettingsFragment;

/**
 * Class that get ping code from server
 */

public class GetPingDeviceAsyncTask extends AsyncTask<Void, Void, String> {

    private WeakReference<MainActivity> activityReference;
    private SettingsFragment fragment;

    public GetPingDeviceAsyncTask(SettingsFragment fragment) {
        this.activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
    }

    /**
     * Sends request and get  result in background
     *
     * @param voids
     * @return String response
     */
    @Override
    protected String doInBackground(Void... voids) {
        if (activityReference.get() == null) return null;
        JSONObject jsonObject = null;
        try {
            // The request is built from the fragment's context, while the handler comes from the
            // activity.
            jsonObject = activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory.getJsonHandler().createGetPingDeviceJsonRequest(fragment.getContext()));
        } catch (JSONException | IOException ignored) {
        }
        try {
            // An answer that fails validation gives null, the same as a network error.
            if (jsonObject != null && JsonHandlerFactory.getJsonHandler().isValidGetPingDevice(jsonObject))
                return JsonHandlerFactory.getJsonHandler().getPingDevice(jsonObject);
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Set ping code
     *
     * @param string
     */
    @Override
    protected void onPostExecute(String string) {
        // Null is passed too, so the fragment receives failures as well as codes.
        fragment.setPingCode(string);
    }

}
