/*
 * Requests the product list for one channel in the background and hands the outcome to the
 * packages fragment. The channel id is given at construction and placed in the request by the JSON
 * handler, and the activity is read from a weak reference.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.PackagesFragment;

public class GetProductListAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private PackagesFragment fragment;
    private String channelId;

    public GetProductListAsyncTask(PackagesFragment fragment, String channelId) {
        activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
        this.channelId = channelId;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            return activityReference.get().getRequestHandler().handleRequest(
                    JsonHandlerFactory.getJsonHandler().createGetProductListJsonRequest(activityReference.get(), channelId));
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // Unlike the plugin task, a null result from a JSON or I/O failure is passed on as well,
        // so setPackagesJson receives null when the request fails.
        fragment.setPackagesJson(jsonObject);
    }

}
