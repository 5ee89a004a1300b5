/*
 * Loads the user's account and hands it to the login fragment, or to the activity when the task
 * was built from the activity alone. Before the request starts, it sets the activity's progress
 * text. The request and the parsing both go through the JSON handler from JsonHandlerFactory, and
 * network or parse failures lead to a null account.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Account;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.LoginFragment;

/**
 * Class that get user account info from server
 */

public class GetMyAccountInfoAsyncTask extends AsyncTask<Void, Void, Account> {

    private WeakReference<MainActivity> activityReference;
    /**
     * Null when the task is built from the activity; onPostExecute uses this to pick the receiver.
     */
    private LoginFragment fragment;

    public GetMyAccountInfoAsyncTask(LoginFragment fragment) {
        this.activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
    }

    public GetMyAccountInfoAsyncTask(MainActivity activity) {
        this.activityReference = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground.
        activityReference.get().progressHandler.setTextProgress(R.string.progress_account);
    }

    /**
     * Sends request and get  result in background
     *
     * @param voids
     * @return account info, or null on failure
     */
    @Override
    protected Account doInBackground(Void... voids) {
        if (activityReference.get() == null) return null;
        Account account = null;
        JSONObject jsonObject = null;
        try {
            // A failed request leaves jsonObject null, so parsing is skipped.
            jsonObject = activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory.getJsonHandler().createGetMyAccountInfoJsonRequest(activityReference.get()));
        } catch (JSONException | IOException ignored) {
        }
        if (jsonObject != null) {
            try {
                // A parse error leaves account null, the same as a failed request.
                account = JsonHandlerFactory.getJsonHandler().getAccountFromJson(jsonObject);
            } catch (JSONException ignored) {
            }
        }
        return account;
    }

    /**
     * Set account info
     *
     * @param account
     */
    @Override
    protected void onPostExecute(Account account) {
        // The fragment takes precedence; the activity is updated only when there is no fragment
        // and the activity still exists, and a null account is passed along too.
        if (fragment != null)
            fragment.setAccount(account);
        else if (activityReference.get() != null)
            activityReference.get().setAccount(account);
    }

}
