/*
 * Registers one plugin, identified by id and pin, in the background and hands the server answer to
 * the plugin fragment. The JSON handler builds the request with the weakly held activity, and the
 * request is sent through the activity's request handler.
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

public class RegisterPluginsAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private PluginFragment fragment;
    private String id;
    private String pin;

    public RegisterPluginsAsyncTask(PluginFragment fragment, String id, String pin) {
        activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
        this.id = id;
        this.pin = pin;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (activityReference.get() == null) return null;
        try {
            return activityReference.get().getRequestHandler().handleRequest(
                    JsonHandlerFactory.getJsonHandler().createRegisterPluginJsonRequest(activityReference.get(), id, pin));
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // JSON and I/O errors end as null, which the fragment never receives, and no message is
        // shown for them here.
        if (jsonObject != null) {
            fragment.setRegisteredPlugin(jsonObject);
        }
    }
}
