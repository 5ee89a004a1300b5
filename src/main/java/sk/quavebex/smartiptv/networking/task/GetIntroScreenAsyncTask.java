/*
 * Fetches the intro screen configuration and passes it to the intro fragment. Unlike the other
 * tasks, it builds its own request handler from the activity's apiIp field instead of using the
 * activity's handler. The answer's data array is split into one main intro entry, recognised by
 * its text object, and any number of ad entries. The two are wrapped in IntroScreens, or null is
 * returned when the request fails or code is not 200.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import quavebex.sk.apicomunication.io.RequestHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.data.IntroScreenAdsData;
import sk.quavebex.smartiptv.data.IntroScreenData;
import sk.quavebex.smartiptv.data.IntroScreens;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.IntroFragment;

/**
 * Class that get intro screens info from server
 */

public class GetIntroScreenAsyncTask extends AsyncTask<Void, Void, IntroScreens> {

    /**
     * Held weakly and checked only at the start of doInBackground.
     */
    private WeakReference<MainActivity> activityReference;
    private IntroFragment fragment;

    public GetIntroScreenAsyncTask(IntroFragment fragment) {
        this.activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
    }

    /**
     * Sends request and get  result in background
     *
     * @param voids
     * @return intro screens, or null on failure
     */
    @Override
    protected IntroScreens doInBackground(Void... voids) {
        if (activityReference.get() == null) return null;
        IntroScreenData intro = null;
        List<IntroScreenAdsData> ads = null;
        JSONObject introScreens = null;
        // A new handler is created on each run, with debug output switched off on the next line.
        RequestHandler requestHandler = new RequestHandler(activityReference.get().apiIp, "QuavebexTVGO");
        requestHandler.setDebug(false);
        try {
            // The request body comes from the shared JSON handler and is built with the activity.
            introScreens = requestHandler.handleRequest(JsonHandlerFactory.getJsonHandler().createGetIntroScreenJsonRequest(activityReference.get()));
        } catch (JSONException | IOException ignored) {
        }
        // optInt gives 0 when code is missing, so an answer without a code also counts as a
        // failure.
        if(introScreens != null && introScreens.optInt("code") == 200) {
            // The capacity leaves one entry out for the intro screen; 4 entries give room for 3
            // ads, and Math.max keeps it at 0 for an empty array.
            ads = new ArrayList<>(Math.max(0, introScreens.optJSONArray("data").length() - 1));
            for(int i = 0;i < introScreens.optJSONArray("data").length();i++) {
                JSONObject child = introScreens.optJSONArray("data").optJSONObject(i);
                // If several entries carry text, the last one wins because intro is overwritten
                // each time; with none, intro stays null.
                if(child.has("text")) {
                    intro = new IntroScreenData(
                            child.optString("logo"),
                            child.optString("background"),
                            child.optJSONObject("button").optBoolean("REGISTER"),
                            child.optJSONObject("button").optBoolean("LOGIN"),
                            child.optJSONObject("button").optBoolean("TRIAL"),
                            child.optJSONObject("text").optString("HEADER_1"),
                            child.optJSONObject("text").optString("SUBTITLE_1")
                    );
                } else {
                    // Entries without text become ads; a missing SCREEN_COUNTDOWN in the button
                    // object defaults to 10.
                    ads.add(new IntroScreenAdsData(
                            child.optString("logo"),
                            child.optString("background"),
                            child.optJSONObject("button").optInt("SCREEN_COUNTDOWN", 10)
                    ));
                }
            }
            return new IntroScreens(ads, intro);
        } else {
            return null;
        }
    }

    /**
     * Set intro screens
     *
     * @param introScreens
     */
    @Override
    protected void onPostExecute(IntroScreens introScreens) {
        // Null is passed on as well, so the fragment receives failures too.
        fragment.setIntro(introScreens);
    }

}
