/*
 * Sends a feedback message with the sender's email and a subject through the activity's request
 * handler and gives the answer to the feedback fragment. The request body comes from the JSON
 * handler, and the activity is held weakly.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.FeedbackFragment;

public class SetFeedbackAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private FeedbackFragment fragment;
    private String email, subject, message;

    public SetFeedbackAsyncTask(FeedbackFragment fragment, String email, String subject, String message) {
        activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
        this.email = email;
        this.subject = subject;
        this.message = message;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (activityReference.get() == null) return null;
        try {
            return activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory.getJsonHandler().
                    createSetFeedbackJsonRequest(activityReference.get(), email, subject, message));
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // Null is passed on for a gone activity or for a JSON or I/O error, so handleResponse
        // receives failures as well as answers.
        fragment.handleResponse(jsonObject);
    }
}
