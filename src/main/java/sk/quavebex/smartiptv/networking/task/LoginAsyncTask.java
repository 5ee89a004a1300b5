/*
 * Checks a username and password against the server and, on success, stores them and reloads the
 * app's state. The request goes through a fresh RequestHandler built with the given credentials
 * rather than through the activity's shared one. The task is started either from a login fragment
 * or from a login dialog, and only one of the two fields is set. That field decides whether
 * success closes the screen with a back press or dismisses the dialog.
 */
package sk.quavebex.smartiptv.networking.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import quavebex.sk.apicomunication.io.RequestHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.dialogs.LoginDialog;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.LoginFragment;
import sk.quavebex.smartiptv.networking.TvNetworking;

public class LoginAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private LoginFragment fragment;
    private LoginDialog dialog;
    private String username, password;

    public LoginAsyncTask(LoginFragment fragment, String username, String password) {
        activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
        this.username = username;
        this.password = password;
    }

    public LoginAsyncTask(LoginDialog dialog, String username, String password) {
        activityReference = new WeakReference<>(dialog.getActivity());
        this.dialog = dialog;
        this.username = username;
        this.password = password;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (activityReference.get() == null) return null;
        RequestHandler requestHandler = new RequestHandler(activityReference.get().apiIp, username, password, "QuavebexTVGO");
        try {
            return requestHandler.handleRequest(JsonHandlerFactory.getJsonHandler().createLoginJsonRequest(activityReference.get()));
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if (activityReference.get() == null) return;
        // Any non-null answer counts as a successful login; a null answer from a JSON or I/O
        // failure only shows the wrong-credentials toast.
        if (jsonObject != null) {
            // The keyboard is hidden only when some view holds focus, because getCurrentFocus
            // returns null otherwise.
            View view = activityReference.get().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activityReference.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // The cached request handler is cleared here and in LogoutAsyncTask whenever the login
            // state changes, and lastAddsShow is reset to 0 in both places.
            activityReference.get().requestHandler = null;
            activityReference.get().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).edit()
                    .putString("username", username)
                    .putString("password", password)
                    .putBoolean("user_registration", true)
                    .putLong("lastAddsShow", 0)
                    .apply();

            if (fragment != null)
                activityReference.get().onBackPressed();
            else if (dialog != null)
                dialog.dismiss();

            // After the screen closes, settings are fetched again and the channels are refreshed
            // under the new login.
            TvNetworking.getSetting(activityReference.get());
            activityReference.get().refreshChannels();
            Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.login_success), Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.wrong_credencialsregissrere), Toast.LENGTH_LONG).show();
    }
}
