/*
 * Asks the server in the background to unregister one plugin by id, then passes the reply back to
 * the plugin fragment together with the plugin's category and id. The category is not sent in the
 * request. It only travels with the task so that it reaches the fragment alongside the reply.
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

public class UnregisterPluginsAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private PluginFragment fragment;
    private String id;
    private int category;


    public UnregisterPluginsAsyncTask(PluginFragment fragment, int category, String id) {
        // Use a WeakReference to ensure the Activity can be garbage collected
        activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
        this.id = id;
        this.category = category;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (activityReference.get() == null) return null;
        try {
            return activityReference.get().getRequestHandler().handleRequest(
                    JsonHandlerFactory.getJsonHandler().createUnregisterPluginJsonRequest(activityReference.get(), id));
        } catch (JSONException | IOException ignore) { }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result != null) {
            fragment.setUnregisterPlugin(category, result, id);
        }
    }
}
