/*
 * Sends a sync-callback ping on a background thread and hands a small code and status result back
 * to the fragment that created the task. Two constructors let either the sign-in or the
 * registration fragment start it. Each constructor sets just one of the two fragment fields, and
 * onPostExecute uses that field to choose who receives the result. The activity is read from the
 * fragment at construction, so the fragment must be attached at that point.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.data.RegistrationPingResponse;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.RegistrationFragment;
import sk.quavebex.smartiptv.fragments.SignInFragment;

public class SyncCallbackPingAsyncTask extends AsyncTask<Void, Void, RegistrationPingResponse> {

    private WeakReference<MainActivity> activityReference;
    private SignInFragment signInFragment;
    private RegistrationFragment registrationFragment;
    /**
     * Payload passed unchanged to the JSON handler, which builds the full request around it.
     */
    private JSONObject ping;

    public SyncCallbackPingAsyncTask(SignInFragment signInFragment, JSONObject ping) {
        // Use a WeakReference to ensure the Activity can be garbage collected
        activityReference = new WeakReference<>((MainActivity) signInFragment.getActivity());
        this.signInFragment = signInFragment;
        this.ping = ping;
    }

    public SyncCallbackPingAsyncTask(RegistrationFragment registrationFragment, JSONObject ping) {
        // Use a WeakReference to ensure the Activity can be garbage collected
        activityReference = new WeakReference<>((MainActivity) registrationFragment.getActivity());
        this.registrationFragment = registrationFragment;
        this.ping = ping;
    }
    @Override
    protected RegistrationPingResponse doInBackground(Void... params) {
        // A collected activity also ends in null, and the fragment still receives that null in
        // onPostExecute.
        if (activityReference.get() == null) return null;
        JSONObject json = null;
        try {
            json = activityReference.get().getRequestHandler().handleRequest(
                    JsonHandlerFactory.getJsonHandler().
                            createSyncCallbackPingJsonRequest(activityReference.get(), ping));
        } catch (JSONException | IOException ignore) { }

        // Stays null when the request failed, so the fragment gets null rather than a response
        // filled with default values.
        RegistrationPingResponse responsePing = null;
        if (json != null) {
            responsePing = new RegistrationPingResponse();
            // optInt gives 0 and optString an empty string when a key is missing, so any reply
            // that parsed still yields a response object.
            responsePing.code = json.optInt("code");
            responsePing.status = json.optString("status");
        }

        return responsePing;
    }

    @Override
    protected void onPostExecute(RegistrationPingResponse responsePing) {
        // A null signInFragment means the registration constructor ran, so registrationFragment is
        // the one that is set.
        if (signInFragment != null) {
            signInFragment.handlePingResponse(responsePing);
        } else {
            registrationFragment.handlePingResponse(responsePing);
        }
    }
}
