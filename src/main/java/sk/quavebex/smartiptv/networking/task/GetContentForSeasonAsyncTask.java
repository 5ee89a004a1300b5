/*
 * Fetches one page of episodes for the season chosen within the selected series and genre, and
 * shows or extends the fragment's season list. To the shared paging and archive-channel fields,
 * the request adds the series id and season number, read through the fragment's three selection
 * indices, and asks for episode_desc order. The first page for a season builds its programme list,
 * adapter and scroll listener and slides the series list out; later pages are appended to the same
 * list. When the cached count reaches the server's total, hasAllProgrammes is set, and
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

public class GetContentForSeasonAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Held weakly; only doInBackground checks it before use.
     */
    private WeakReference<MainActivity> activityReference;
    private BigArchiveFragment fragment;
    /**
     * First item of the requested page, sent with the fixed page limit.
     */
    private int offset;

    public GetContentForSeasonAsyncTask(BigArchiveFragment fragment, int offset) {
        this.activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
        this.offset = offset;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        // Returning null here makes onPostExecute skip all list updates.
        if (activityReference.get() == null) return null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("function", "ArchiveBrowserSeason");
            jsonObject.put("device", Device.getDevice(activityReference.get()));
            jsonObject.put("limit", Constants.ARCHIVE_DOWNLOAD_LIMIT);
            jsonObject.put("offset", offset);
            JSONArray channels = new JSONArray();
            // Only archive-enabled channels are listed; if none qualify, an empty array is sent.
            for (Channel channel : MainActivity.channelsTv) {
                if (channel.archive)
                    channels.put(channel.content_id);
            }
            jsonObject.put("channels", channels);
            // Episodes are requested newest first, the same order the series task uses.
            jsonObject.put("sort", "episode_desc");
            // Read on the background thread from the fragment's current selection, so the genre,
            // series and season indices must point into lists that are already loaded.
            jsonObject.put("series", fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seriesId);
            jsonObject.put("season", fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).seasonNumber);

            return activityReference.get().getRequestHandler().handleRequest(jsonObject);
        } catch (JSONException | IOException ignored) {
            // Build and network errors both give null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A null result leaves all lists untouched, and only the flag below is cleared.
        if (result != null) {
            try {
                int totalCount = result.getInt("total_count");
                // programmes is null until the first page for this season arrives; this branch
                // performs the one-time switch from the series list to the season list.
                if (fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).programmes == null) {
                    fragment.animateListLeft(fragment.listBrowserSeries, true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    fragment.animateListLeft(fragment.listBrowserSeasons, false, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).programmes = GenreItemFactory.fromJSON(result.getJSONArray("items"), null);
                    fragment.genreItemAdapterSeason = new GenreItemAdapter(fragment.getActivity(), fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).programmes);
                    fragment.listBrowserSeasons.setAdapter(fragment.genreItemAdapterSeason);
                    // The flags record which list is on screen: the series list is now hidden and
                    // the season list is shown.
                    fragment.seriesListPresent = false;
                    fragment.seasonListPresent = true;
                    // The scroll listener is attached once the season list has its adapter.
                    fragment.listBrowserSeasons.setOnScrollListener(fragment.seasonScrollListener);
                } else {
                    // Later pages are appended to the cached programmes, and the adapter built for
                    // the first page is refreshed.
                    fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).addNewProgrammes(GenreItemFactory.fromJSON(result.getJSONArray("items"), null));
                    fragment.genreItemAdapterSeason.notifyDataSetChanged();
                }
                // With total_count 12 and 12 cached programmes, the season is marked complete; a
                // smaller count leaves the flag unchanged.
                if (totalCount == fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).programmes.size())
                    fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).hasAllProgrammes = true;
            } catch (JSONException ignored) {
            }
        }
        // Reset on a failed request too, so the page can be requested again.
        fragment.downloadingItems = false;
    }

}
