/*
 * Loads programme guides for a set of channels over a time window and prepares each channel's
 * adapter for the new programme fragment. The background step sends one Epg request with every
 * channel id and the from and to bounds. On a non-null answer, each MultiEpg gets its programme
 * list parsed, its widths and empty places computed, and its adapter built. All of this happens
 * before the task returns, so onPostExecute only passes the raw answer, or null, to the fragment,
 * which finds the MultiEpg objects already filled in.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.adapters.NewProgrammeDetailAdapter;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.data.MultiEpg;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.data.ProgrammeFactory;
import sk.quavebex.smartiptv.fragments.NewProgrammeFragment;

public class GetEpgAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private NewProgrammeFragment fragment;
    /**
     * These objects are changed in place in doInBackground; the caller keeps the same references.
     */
    private List<MultiEpg> multiEpgs;
    private String from;
    private String to;

    public GetEpgAsyncTask(NewProgrammeFragment fragment, List<MultiEpg> multiEpgs, String from, String to) {
        this.activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
        this.multiEpgs = multiEpgs;
        this.from = from;
        this.to = to;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        if (activityReference.get() == null) return null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("function", "Epg");
            JSONArray channels = new JSONArray();
            // Channel ids are sent in list order, but the answer is looked up by channel id, not
            // by position.
            for (MultiEpg multi:multiEpgs)
                channels.put(multi.channelId);
            jsonObject.put("channels", channels);
            jsonObject.put("from", from);
            jsonObject.put("to", to);
            jsonObject.put("device", Device.getDevice(activityReference.get()));

            JSONObject result = activityReference.get().getRequestHandler().handleRequest(jsonObject);

            if (result != null) {
                for (MultiEpg multi:multiEpgs) {
                    // A channel missing from the answer still gets an empty programme list and an
                    // adapter instead of being skipped.
                    JSONObject epg = result.optJSONObject(multi.channelId);
                    List<Programme> p = new ArrayList<>();
                    if (epg != null) {
                        p = ProgrammeFactory.fromJSON(epg);
                        // A null from the factory is also replaced by an empty list.
                        if (p == null)
                            p = new ArrayList<>();
                    }
                    multi.programmes = p;
                    multi.setWidthAndEmptyPlaces();
                    // The adapter is created on the background thread with the same list now
                    // stored in programmes and with multi.actual.
                    multi.adapter = new NewProgrammeDetailAdapter(fragment.getContext(), p, multi.actual);
                }
            }

            // The answer is returned even if no channel key matched; null comes only from a
            // missing answer or an exception.
            return result;

        } catch (JSONException | IOException ignored) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // On failure the fragment receives null, and the MultiEpg objects keep their earlier
        // state.
        fragment.epg(result);
    }

}
