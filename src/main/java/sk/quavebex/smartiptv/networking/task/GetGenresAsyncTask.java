/*
 * Loads the archive genre list and shows it as a grid in the big archive fragment. The request
 * carries only the function name and the device. On success the genres are parsed, a default Genre
 * is appended, the grid adapter is replaced and genresPresent is set. A failed request and an
 * answer without a genres array both put the fragment into its no-data state.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.adapters.GenreGridAdapter;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.data.Genre;
import sk.quavebex.smartiptv.data.GenreFactory;
import sk.quavebex.smartiptv.fragments.BigArchiveFragment;

public class GetGenresAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private BigArchiveFragment fragment;

    public GetGenresAsyncTask(BigArchiveFragment fragment) {
        this.activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        // If the activity is gone, null is returned, which leads to setNoData below.
        if (activityReference.get() == null) return null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("function", "ArchiveBrowserGenres");
            jsonObject.put("device", Device.getDevice(activityReference.get()));
            return activityReference.get().getRequestHandler().handleRequest(jsonObject);
        } catch (JSONException | IOException ignored) {
            // Build and network errors become null and therefore the no-data state.
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result != null) {
            try {
                fragment.genres = GenreFactory.fromJSON(result.getJSONArray("genres"));
                // Appended last so it always sits at genres.size() - 1, the position the genre
                // content task checks before it adds a genre filter.
                fragment.genres.add(new Genre());
                fragment.genreGridAdapter = new GenreGridAdapter(fragment.getContext(), fragment.genres);
                fragment.genreGridView.setAdapter(fragment.genreGridAdapter);
                // Marks the genre grid as the list currently on screen.
                fragment.genresPresent = true;
            } catch (JSONException e) {
                // An answer without its genres shows that no data is available, as a failed request does.
                fragment.setNoData();
            }
        } else {
            fragment.setNoData();
        }
    }

}
