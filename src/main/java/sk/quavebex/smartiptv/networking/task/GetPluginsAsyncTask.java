/*
 * Fetches the plugin list in the background and passes the JSON answer to the plugin fragment. The
 * activity is held through a weak reference and supplies both the request body and the request
 * handler. Failures turn into null, and a null answer leaves the fragment untouched.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.PluginFragment;

public class GetPluginsAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private PluginFragment fragment;

    public GetPluginsAsyncTask(PluginFragment fragment) {
        activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (activityReference.get() == null) return null;
        try {
            return activityReference.get().getRequestHandler().handleRequest(
                    JsonHandlerFactory.getJsonHandler().createGetPluginJsonRequest(activityReference.get()));
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // Null covers a gone activity, a JSON error and an I/O error alike, so the fragment is
        // called only with a real answer.
        if (jsonObject != null) {
            fragment.parsePlugin(jsonObject);
        }
    }
}
