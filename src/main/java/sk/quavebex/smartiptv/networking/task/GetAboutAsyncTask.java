/*
 * Fetches the about content for AboutFragment. A request built by the JSON handler factory is sent
 * through the activity's request handler in the background. The raw JSON reply goes to the
 * fragment's setAbout on the UI thread, or null when the activity is gone or the call throws.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.AboutFragment;

public class GetAboutAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private AboutFragment fragment;

    public GetAboutAsyncTask(AboutFragment fragment) {
        this.activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (activityReference.get() == null) return null;

        try {
            JSONObject request = JsonHandlerFactory.getJsonHandler().createGetAboutJsonRequest(activityReference.get());

            return activityReference.get().getRequestHandler().handleRequest(request);
        } catch (JSONException | IOException e) {
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // setAbout receives null both when the activity was gone and when the request failed.
        fragment.setAbout(result);
    }
}
