/*
 * Requests a password reset for an email address and passes the answer, null on failure, together
 * with the email to the sign-in fragment. It builds its own RequestHandler from the activity's API
 * address, without credentials and with debug turned off, instead of using the activity's shared
 * handler.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import quavebex.sk.apicomunication.io.RequestHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.SignInFragment;

public class ResetPasswordAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private String email;
    private SignInFragment fragment;

    public ResetPasswordAsyncTask(SignInFragment fragment, String email) {
        activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
        this.email = email;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // With no activity there is no API address, so the task ends with null, which still
        // reaches the fragment.
        if (activityReference.get() == null) return null;
        RequestHandler customHandler = new RequestHandler(activityReference.get().apiIp, "QuavebexTVGO");
        customHandler.setDebug(false);
        try {
            return customHandler.handleRequest(JsonHandlerFactory.getJsonHandler().createResetPasswordJsonRequest(activityReference.get(), email));
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        fragment.handleResetPasswordRequest(jsonObject, email);
    }
}
