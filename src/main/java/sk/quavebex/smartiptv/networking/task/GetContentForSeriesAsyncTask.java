/*
 * Fetches one page of seasons for the series selected within the selected genre, and shows or
 * extends the fragment's series list. The request combines the shared paging and archive-channel
 * fields with the series id taken from the fragment's genre and series indices, in episode_desc
 * order. The first page for a series stores its seasons, builds their adapter and scroll listener,
 * and slides the main list out in favour of the series list; later pages are appended through
 * addNewSeasons. Once the cached season count equals total_count, hasAllSeasons is set, and
 * downloadingItems is cleared at the end.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.adapters.GenreItemAdapter;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.data.Constants;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.data.GenreItemFactory;
import sk.quavebex.smartiptv.fragments.BigArchiveFragment;

public class GetContentForSeriesAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Held weakly; it is checked only in doInBackground.
     */
    private WeakReference<MainActivity> activityReference;
    private BigArchiveFragment fragment;
    /**
     * First entry of the requested page, sent as offset with the fixed page limit.
     */
    private int offset;

    public GetContentForSeriesAsyncTask(BigArchiveFragment fragment, int offset) {
        this.activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
        this.offset = offset;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        // A collected activity turns into a null result, so no list is changed.
        if (activityReference.get() == null) return null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("function", "ArchiveBrowserSeries");
            jsonObject.put("device", Device.getDevice(activityReference.get()));
            jsonObject.put("limit", Constants.ARCHIVE_DOWNLOAD_LIMIT);
            jsonObject.put("offset", offset);
            JSONArray channels = new JSONArray();
            // Only archive-enabled channel ids are sent; an empty array goes out if none qualify.
            for (Channel channel : MainActivity.channelsTv) {
                if (channel.archive)
                    channels.put(channel.content_id);
            }
            jsonObject.put("channels", channels);
            jsonObject.put("sort", "episode_desc");
            // The selected genre and series indices are read on the background thread, so they
            // must point at items already loaded by the genre task.
            jsonObject.put("series", fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seriesId);

            return activityReference.get().getRequestHandler().handleRequest(jsonObject);
        } catch (JSONException | IOException ignored) {
            // JSON and I/O errors both become null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result != null) {
            try {
                int totalCount = result.getInt("total_count");
                // seasons is null until the first page for this series arrives, so this branch
                // runs once per series and switches the main list to the series list.
                if (fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons == null) {
                    fragment.animateListLeft(fragment.listBrowserMain, true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    fragment.animateListLeft(fragment.listBrowserSeries, false, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    // The series title is passed to the factory as its second argument, where the
                    // other content tasks pass null.
                    fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons = GenreItemFactory.fromJSON(result.getJSONArray("items"), fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).title);
                    fragment.genreItemAdapterSeries = new GenreItemAdapter(fragment.getActivity(), fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons);
                    fragment.listBrowserSeries.setAdapter(fragment.genreItemAdapterSeries);
                    // The flags record that the series list has replaced the main list on screen.
                    fragment.mainListPresent = false;
                    fragment.seriesListPresent = true;
                    fragment.listBrowserSeries.setOnScrollListener(fragment.seriesScrollListener);
                } else {
                    // Later pages go through addNewSeasons, with the same title, and the adapter
                    // from the first page is refreshed.
                    fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).addNewSeasons(GenreItemFactory.fromJSON(result.getJSONArray("items"), fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).title));
                    fragment.genreItemAdapterSeries.notifyDataSetChanged();
                }
                // With total_count 8 and 8 cached seasons, the series is marked complete;
                // otherwise hasAllSeasons is left as it was.
                if (totalCount == fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.size())
                    fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).hasAllSeasons = true;
            } catch (JSONException ignored) {
            }
        }
        // Reset on a failed request too, so the page can be requested again.
        fragment.downloadingItems = false;
    }

}
