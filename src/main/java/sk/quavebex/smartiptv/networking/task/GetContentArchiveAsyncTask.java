/*
 * Requests an archive stream for a channel and time window, in one of two modes chosen by the
 * constructor: a BigArchiveFragment with a GenreItem, or a TVFragment with a Programme and a
 * content id. doInBackground formats the item's start and stop as from and to, and sends a
 * GetContentArchive request through the activity's request handler. On the UI thread, the
 * BigArchiveFragment mode rebuilds that fragment's player from the returned stream URL and fills
 * its labels and time offset. The TVFragment mode passes the programme and the reply to
 * setArchiveLayout. A null reply changes neither fragment.
 */
package sk.quavebex.smartiptv.networking.task;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.data.GenreItem;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.fragments.BigArchiveFragment;
import sk.quavebex.smartiptv.fragments.TVFragment;

public class GetContentArchiveAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private BigArchiveFragment bigArchiveFragment;
    private TVFragment tvFragment;
    private GenreItem genreItem;
    private Programme programme;

    /**
     * Comes from genreItem.channel_id in the first mode and is passed in directly in the second.
     */
    private String contentId;

    public GetContentArchiveAsyncTask(BigArchiveFragment bigArchiveFragment, GenreItem genreItem) {
        this.activityReference = new WeakReference<>((MainActivity) bigArchiveFragment.getActivity());
        this.bigArchiveFragment = bigArchiveFragment;
        this.genreItem = genreItem;
        this.contentId = genreItem.channel_id;
    }

    public GetContentArchiveAsyncTask(TVFragment tvFragment, Programme programme, String contentId) {
        this.activityReference = new WeakReference<>((MainActivity) tvFragment.getActivity());
        this.tvFragment = tvFragment;
        this.programme = programme;
        this.contentId = contentId;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (activityReference.get() == null) return null;

        JSONObject request = new JSONObject();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

            request.put("function", "GetContentArchive");
            request.put("device", Device.getDevice(activityReference.get()));
            request.put("channel_id", contentId);

            // Each constructor sets exactly one of the two fragment fields, and that field chooses
            // the source of the time window.
            if(bigArchiveFragment != null) {
                request.put("from", sdf.format(genreItem.start));
                request.put("to", sdf.format(genreItem.stop));
            } else if(tvFragment != null) {
                request.put("from", sdf.format(programme.start));
                request.put("to", sdf.format(programme.stop));
            }

            request.put("device", Device.getDevice(activityReference.get()));

            return activityReference.get().getRequestHandler().handleRequest(request);
        } catch (JSONException | IOException e) {
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        if(result != null) {

            if(bigArchiveFragment != null) {
                try {
                    // Marks a fresh start and releases the current player before the new media
                    // source is built. initializePlayer at the end then starts playback from that
                    // source.
                    bigArchiveFragment.firstStart = true;
                    bigArchiveFragment.releasePlayer();
                    // Spaces in the stream URL are replaced by %20 before parsing, and the source
                    // is built with the m3u8 type.
                    bigArchiveFragment.mediaSource = bigArchiveFragment.buildMediaSource(Uri.parse(result.getString("stream").replace(" ", "%20")), "m3u8");

                    // All three keys are read with getString, so a missing one throws
                    // JSONException. That skips every later step, including initializePlayer.
                    String fromPlay = result.getString("from_play");
                    String toPlay = result.getString("to_play");
                    String fromEpg = result.getString("from_epg");

                    if(genreItem.channel != null) {
                        bigArchiveFragment.channelNameTextView.setText(genreItem.channel);
                    }

                    bigArchiveFragment.actualProgrammeTextView.setText(genreItem.title);
                    bigArchiveFragment.showControls();

                    // Parsed with the fragment's own input format. Its output format then renders
                    // the start and end labels.
                    bigArchiveFragment.fromPlayDate = bigArchiveFragment.inputFormat.parse(fromPlay);
                    Date toPlayDate = bigArchiveFragment.inputFormat.parse(toPlay);
                    Date fromEpgDate = bigArchiveFragment.inputFormat.parse(fromEpg);

                    bigArchiveFragment.actualEndTextView.setText(bigArchiveFragment.outputFormat.format(toPlayDate));
                    bigArchiveFragment.actualStartTextView.setText(bigArchiveFragment.outputFormat.format(bigArchiveFragment.fromPlayDate));

                    // fromStart is the gap in milliseconds from playback start to guide start:
                    // from_play at 19:55 and from_epg at 20:00 give 300000.
                    bigArchiveFragment.fromStart = fromEpgDate.getTime() - bigArchiveFragment.fromPlayDate.getTime();

                    bigArchiveFragment.initializePlayer();
                } catch (JSONException | ParseException e) {
                }
            } else if(tvFragment != null) {
                try {
                    // setArchiveLayout can throw JSON or parse errors, and both are caught here
                    // without any further action.
                    tvFragment.setArchiveLayout(programme, result);
                } catch (JSONException | ParseException e) {
                }
            }
        }
    }
}
