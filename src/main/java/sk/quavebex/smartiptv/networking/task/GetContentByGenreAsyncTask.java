/*
 * Fetches one page of archive items for the genre selected in the big archive fragment and adds
 * them to the fragment's main list. The background step builds an ArchiveBrowserMain request and
 * sends it through the activity's request handler. The request carries the device, the page limit
 * and offset, and the content ids of the archive-enabled TV channels, plus the optional genre and
 * full-text search read from the fragment's current state. On the UI thread, the first page for a
 * genre creates the item list, its adapter and scroll listener, and slides the genre grid away;
 * later pages are appended to the cached items. The downloadingItems flag is cleared once a result
 * is handled while the activity still exists.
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

public class GetContentByGenreAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Held weakly so a pending request does not by itself keep the activity alive; each step
     * checks it before use.
     */
    private WeakReference<MainActivity> activityReference;
    private BigArchiveFragment fragment;
    /**
     * Position of the first item of the requested page, sent as offset together with the fixed
     * page limit.
     */
    private int offset;

    public GetContentByGenreAsyncTask(BigArchiveFragment fragment, int offset) {
        this.activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
        this.offset = offset;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        // If the activity is already gone, null is returned as for a failed request.
        if (activityReference.get() == null) return null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("function", "ArchiveBrowserMain");
            jsonObject.put("device", Device.getDevice(activityReference.get()));
            jsonObject.put("limit", Constants.ARCHIVE_DOWNLOAD_LIMIT);
            jsonObject.put("offset", offset);
            JSONArray channels = new JSONArray();
            // Only channels with archive set are listed; if none qualify, an empty array is still
            // sent.
            for (Channel channel : MainActivity.channelsTv) {
                if (channel.archive)
                    channels.put(channel.content_id);
            }
            jsonObject.put("channels", channels);
            // the last genre entry stands for all genres, so no genre filter is sent for it
            if (fragment.selectedGenrePosition != fragment.genres.size() - 1)
                jsonObject.put("genre", fragment.genres.get(fragment.selectedGenrePosition).id);
            // A null search string means no full-text filter is sent.
            if (fragment.searchString != null)
                jsonObject.put("search_fulltext", fragment.searchString);

            return activityReference.get().getRequestHandler().handleRequest(jsonObject);
        } catch (JSONException | IOException ignored) {
            // A JSON build error or an I/O error both become null, which onPostExecute handles as
            // a failure.
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (activityReference.get() == null) return;
        if (result != null) {
            try {
                int totalCount = result.getInt("total_count");
                // genreItems is null only until the first page for this genre arrives, so this
                // branch performs the one-time switch from the genre grid to the item list.
                if (fragment.genres.get(fragment.selectedGenrePosition).genreItems == null) {
                    activityReference.get().setBackButtonInActionBar(true);
                    fragment.animateListLeft(fragment.genreLayout, true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    fragment.animateListLeft(fragment.listBrowserMain, false, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    fragment.genres.get(fragment.selectedGenrePosition).genreItems = GenreItemFactory.fromJSON(result.getJSONArray("items"), null);
                    fragment.genreItemAdapterMain = new GenreItemAdapter(fragment.getActivity(), fragment.genres.get(fragment.selectedGenrePosition).genreItems);
                    fragment.listBrowserMain.setAdapter(fragment.genreItemAdapterMain);
                    fragment.mainListPresent = true;
                    fragment.genresPresent = false;
                    // The scroll listener is attached only after the list has its adapter and
                    // data.
                    fragment.listBrowserMain.setOnScrollListener(fragment.mainScrollListener);
                    fragment.setDataProgress(false);
                } else {
                    // Later pages are appended to the cached list, and the existing adapter is
                    // refreshed; genreItemAdapterMain must have been set by the first page.
                    fragment.genres.get(fragment.selectedGenrePosition).addNewItems(GenreItemFactory.fromJSON(result.getJSONArray("items"), null));
                    fragment.genreItemAdapterMain.notifyDataSetChanged();
                }

                // With total_count 45 and 45 cached items, the genre is marked complete; any other
                // count leaves hasAllItems unchanged.
                if (totalCount == fragment.genres.get(fragment.selectedGenrePosition).genreItems.size())
                    fragment.genres.get(fragment.selectedGenrePosition).hasAllItems = true;
            } catch (JSONException ignored) {
            }
        } else {
            // On a failed request only the progress state is turned off, and the lists stay as
            // they were.
            fragment.setDataProgress(false);
        }
        // Reset on a failed request too, so the page can be requested again.
        fragment.downloadingItems = false;
    }

}
