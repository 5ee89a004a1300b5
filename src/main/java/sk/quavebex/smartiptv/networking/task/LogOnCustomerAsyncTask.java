/*
 * Logs a customer on with a username and password and turns the server code into a
 * RegistrationResponse for whichever fragment started the task. One constructor binds a sign-in
 * fragment and the other a registration fragment, each setting only its own field, and
 * onPostExecute picks the one that is set. The password is replaced by a salted SHA-256 hash
 * before the request is built. Known codes are mapped to messages taken either from the answer's
 * status or from string resources.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import quavebex.sk.apicomunication.hash.SHA_256;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.RegistrationResponse;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.RegistrationFragment;
import sk.quavebex.smartiptv.fragments.SignInFragment;

public class LogOnCustomerAsyncTask extends AsyncTask<Void, Void, RegistrationResponse> {

    private WeakReference<MainActivity> activityReference;
    private SignInFragment signInFragment;
    private RegistrationFragment registrationFragment;
    private String username, password;

    public LogOnCustomerAsyncTask(SignInFragment signInFragment, String username, String password) {
        activityReference = new WeakReference<>((MainActivity) signInFragment.getActivity());
        this.signInFragment = signInFragment;
        this.username = username;
        this.password = password;
    }

    public LogOnCustomerAsyncTask(RegistrationFragment fragment, String username, String password) {
        activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.registrationFragment = fragment;
        this.username = username;
        this.password = password;
    }

    @Override
    protected RegistrationResponse doInBackground(Void... params) {
        if (activityReference.get() == null) return null;
        // The field itself is overwritten, so only the salted hash, never the typed password, goes
        // into the request.
        password = SHA_256.getHashString("VFZN!7y5yiu#2&c0WBgU" + password + "ofOqtA4W%HO1snf+TLtw");
        JSONObject jsonObject = null;
        try {
            jsonObject = activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory.getJsonHandler().createLogOnCustomerJsonRequest(activityReference.get(), username, password));
        } catch (JSONException | IOException ignored) {}

        if(jsonObject != null) {
            RegistrationResponse response = new RegistrationResponse();
            // A missing code reads as 0, which matches no case, so the response keeps only its
            // code and its default fields.
            response.code = jsonObject.optInt("code");
            switch (response.code) {
                case 200:
                    response.message = jsonObject.optString("status");
                    response.ping = jsonObject.optJSONObject("ping");
                    break;
                // 401 and 406 both map to the unknown-username message, and 403 and 416 use the
                // same limit texts as the settings task.
                case 401:
                    response.message = activityReference.get().getString(R.string.username_does_not_exist);
                    break;
                case 403:
                    response.message = activityReference.get().getString(R.string.message_limit_error);
                    break;
                case 406:
                    response.message = activityReference.get().getString(R.string.username_does_not_exist);
                    break;
                case 416:
                    response.message = activityReference.get().getString(R.string.message_limit_exceeded);
                    break;
                case 500:
                    response.message = jsonObject.optString("status");
                    break;
                // 601 carries its details in a nested data object. skip_registration is read from
                // it, and the ping object is read only when registration is not skipped.
                case 601:
                    response.message = jsonObject.optString("status");

                    response.skipRegistration = jsonObject.optJSONObject("data").optBoolean("skip_registration");
                    if(!response.skipRegistration)
                        response.ping = jsonObject.optJSONObject("data").optJSONObject("ping");
                    break;
            }
            return response;
        }
        // Null here means there was no answer at all (a gone activity, a JSON error or an I/O
        // error), and the fragments receive it unchanged.
        return null;
    }

    @Override
    protected void onPostExecute(RegistrationResponse response) {
        if(signInFragment != null)
            signInFragment.handleSignInResponse(response);
        else
            registrationFragment.handleSignInResponse(response);
    }
}
