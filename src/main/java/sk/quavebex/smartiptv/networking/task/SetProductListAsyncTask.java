/*
 * Sends a set-product-list request for one product and interval on a background thread and reads a
 * payment URL from the reply. The request body comes from the shared JSON handler and goes through
 * the activity's request handler. onPostExecute then either reports payment success or opens the
 * URL in the activity's web view.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;

public class SetProductListAsyncTask extends AsyncTask<Void, Void, String> {

    private WeakReference<MainActivity> activityReference;
    private long productId;
    private String intervalId;
    private String processingType;

    public SetProductListAsyncTask(MainActivity context, long productId, String intervalId, String processingType) {
        // Use a WeakReference to ensure the Activity can be garbage collected
        activityReference = new WeakReference<>(context);
        this.productId = productId;
        this.intervalId = intervalId;
        this.processingType = processingType;
    }

    @Override
    protected String doInBackground(Void... params) {
        JSONObject json = null;
        // Network and JSON failures are swallowed here, which leaves json null so the method
        // returns null.
        try {
            json = activityReference.get().getRequestHandler().handleRequest(
                    JsonHandlerFactory.getJsonHandler().
                            createSetProductListJsonRequest(activityReference.get(), productId, intervalId));
        } catch (JSONException | IOException ignore) { }
        String url = null;
        if (json != null) {
            // Walks data, then created_oder, then its first element, then payment_url.
            url = json.optJSONObject("data").optJSONArray("created_oder").optJSONObject(0).optString("payment_url");
        }
        return url;
    }

    @Override
    protected void onPostExecute(final String url) {
        // A processingType of "none" counts as success whatever the URL is, even after a failed
        // request; otherwise the web view opens only when a URL came back.
        if ("none".equals(processingType)) {
            activityReference.get().paySuccessful();
        } else if (url != null) {
            activityReference.get().showWebView(url);
        }
    }
}
