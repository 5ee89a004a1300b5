/*
 * Sends a logout request through the activity's request handler. When an answer comes back, it
 * clears the cached handler, marks the user as unregistered in preferences and fetches settings
 * again. The stored username and password are left in place, and only user_registration and
 * lastAddsShow change.
 */
package sk.quavebex.smartiptv.networking.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.LoginFragment;
import sk.quavebex.smartiptv.networking.TvNetworking;

public class LogoutAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private LoginFragment fragment;

    public LogoutAsyncTask(LoginFragment fragment) {
        activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (activityReference.get() == null) return null;
        try {
            return activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory.getJsonHandler().createLogoutJsonRequest(activityReference.get()));
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if (activityReference.get() == null) return;
        // A null answer (a gone activity, a JSON error or an I/O error) changes nothing and shows
        // no message.
        if (jsonObject != null) {
            activityReference.get().requestHandler = null;
            activityReference.get().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).edit()
                    .putBoolean("user_registration", false)
                    .putLong("lastAddsShow", 0)
                    .apply();

            TvNetworking.getSetting(activityReference.get());

            // The settings request is issued before the screen is closed and the channels are
            // refreshed.
            if (fragment != null) {
                activityReference.get().onBackPressed();
                activityReference.get().refreshChannels();
                Toast.makeText(activityReference.get(), fragment.getString(R.string.logout_success), Toast.LENGTH_LONG).show();
            }
        }
    }
}
